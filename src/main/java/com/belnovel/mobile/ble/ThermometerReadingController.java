/*
 * Sets the inherited delayBeforeCallingDiscoverSevicesInMs to 0 for every thermometer controller,
 * replacing whatever the base constructor set.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

import java.math.BigDecimal;

public class ThermometerReadingController extends BluetoothReadingController {
    public ThermometerReadingController(RxBleDevice rxDevice, BluetoothPeripheral peripheral) {
        super(rxDevice, peripheral);
        new BigDecimal(0);
        delayBeforeCallingDiscoverSevicesInMs = 0;
    }
}
