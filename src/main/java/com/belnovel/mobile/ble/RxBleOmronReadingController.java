/*
 * Fixes the Omron connection flow to read mode; connecting, time sync and record filtering come
 * unchanged from RxBleOmronController, and the class stays abstract for a concrete subclass.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

public abstract class RxBleOmronReadingController extends RxBleOmronController
{
    public RxBleOmronReadingController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral)
    {
        super(device, bluetoothPeripheral);
    }

    @Override
    public BluetoothController.ControllerMode operation()
    {
        return BluetoothController.ControllerMode.READ;
    }
}
