/*
 * Inherits all reading behavior and changes one setting at construction.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * RxBloodPressureReadingController subclass that allows three GATT connect retries
 */
public class RXADBloodPressureReadingController extends RxBloodPressureReadingController {

    public RXADBloodPressureReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
        // Assigned after super so it overrides any value the parent constructor sets.
        numberOfGattConnectRetriesAllowed = 3;
    }

}
