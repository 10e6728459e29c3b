package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * RxADScanningController subclass for blood pressure peripherals that allows three GATT connect retries
 */
public class RXADBloodPressureScanningController extends RxADScanningController {

    public RXADBloodPressureScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
        // Set after super so it overrides whatever the parent constructor assigned.
        numberOfGattConnectRetriesAllowed = 3;
    }

}
