/*
 * Device controller for pair mode: after connecting, it bonds when the peripheral needs pairing
 * and is not yet bonded, and it reports success with its records once services are discovered.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

public class BluetoothScanningController extends BluetoothController {

    public BluetoothScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }


    @Override
    public void onGattConnected(RxBleDevice device, RxBleConnection connection, int status) {
        // requiresPairing must be non-null here because the Boolean is unboxed; an already bonded
        // device skips createBond.
        if (bluetoothPeripheral.requiresPairing() && !existsInBondedList(device)) {
            createBond(device, connection);
        } else {
            onPeripheralBonded(device, connection);
        }
    }


    @Override
    public void onServicesDiscovered(RxBleDevice device, RxBleConnection connection, int status) {
        handleSuccess(getBluetoothPeripheral(), records);
    }


    @Override
    public ControllerMode operation() {
        return ControllerMode.SCAN;
    }
}
