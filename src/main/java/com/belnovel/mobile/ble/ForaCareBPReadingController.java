/*
 * Blood pressure reading controller for ForaCare devices that waits longer before connecting GATT
 * and clears an extra pending callback when cleaning up.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

public class ForaCareBPReadingController extends BloodPressureReadingController {

    public Runnable processStateMachineError;

    public ForaCareBPReadingController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
        ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates state = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING_NOTIFICATION_RECEIVED;
        // Set after super so it overrides the base class value.
        delayBeforeCallingConnectGatt = 2500;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Runs after the base cleanup and drops any pending posts of processStateMachineError from
        // mHandler.
        mHandler.removeCallbacks(processStateMachineError);
    }
}
