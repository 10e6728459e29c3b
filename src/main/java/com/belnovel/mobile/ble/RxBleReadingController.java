/*
 * Base for reading controllers that fixes the operation mode to READ and leaves connecting and
 * parsing to RxBleController and concrete subclasses.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

public abstract class RxBleReadingController extends RxBleController {
    public RxBleReadingController(RxBleDevice device,
                                  BluetoothPeripheral bluetoothPeripheral)
    {
        super(device, bluetoothPeripheral);
    }

    @Override
    public BluetoothController.ControllerMode operation()
    {
        return BluetoothController.ControllerMode.READ;
    }
}
