/*
 * Unchecked exception carrying the scanner ScanState that caused a Bluetooth operation to fail.
 */
package com.belnovel.mobile.ble;

public class BluetoothStateException extends RuntimeException {
    public final RxBlePeripheralScanner.ScanState state;

    public BluetoothStateException(RxBlePeripheralScanner.ScanState state) {
        this.state = state;
    }

    public RxBlePeripheralScanner.ScanState getState() {
        return state;
    }
}
