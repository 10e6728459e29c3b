/*
 * Blood pressure controller adds no behaviour of its own and passes the device and peripheral to
 * BluetoothReadingController.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

import java.math.BigDecimal;

/**
 * Subclass to support Bluetooth Blood Pressure readings.
 */
public class BloodPressureReadingController extends BluetoothReadingController {

    public BloodPressureReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
        new BigDecimal(0);
    }
}
