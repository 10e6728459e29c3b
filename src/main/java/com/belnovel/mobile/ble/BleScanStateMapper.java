/*
 * Maps each state reported by the RxAndroidBle client to the scanner's own scan state, as a
 * reactive function that can be applied to a stream of client states.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleClient;

import io.reactivex.functions.Function;

/** The Bluetooth client's state as a scanner state. */
public class BleScanStateMapper implements Function<RxBleClient.State, RxBlePeripheralScanner.ScanState> {
    @Override
    public RxBlePeripheralScanner.ScanState apply(RxBleClient.State state) {
        switch (state) {
            case READY:
                return RxBlePeripheralScanner.ScanState.READY_TO_SCAN;
            case BLUETOOTH_NOT_ENABLED:
                return RxBlePeripheralScanner.ScanState.BLUETOOTH_OFF;
            case LOCATION_PERMISSION_NOT_GRANTED:
                return RxBlePeripheralScanner.ScanState.LOCATION_PERMISSIONS_NEEDED;
            case LOCATION_SERVICES_NOT_ENABLED:
                return RxBlePeripheralScanner.ScanState.LOCATION_OFF;
            // Every client state not named above falls to BLUETOOTH_NOT_AVAILABLE, so scanning is
            // reported as not possible rather than failing.
            default:
                return RxBlePeripheralScanner.ScanState.BLUETOOTH_NOT_AVAILABLE;
        }
    }
}
