/*
 * Runs the Microlife blood pressure reading flow unchanged, but reports SCAN as its controller
 * mode from operation().
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

public class RxBleMicrolifeBPScanningController extends RxBleMicrolifeBPReadingController {
    public RxBleMicrolifeBPScanningController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    @Override
    public ControllerMode operation() {
        return ControllerMode.SCAN;
    }
}
