/*
 * Extends the thermometer controller with a stored Runnable that cleanup removes from the
 * inherited handler.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

public class ThermometerForaCareReadingController extends ThermometerReadingController {
    public Runnable processStateMachineError;

    public ThermometerForaCareReadingController(RxBleDevice rxDevice, BluetoothPeripheral bloodPressurePeripheral) {
        super(rxDevice, bloodPressurePeripheral);
        ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates currentState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING_NOTIFICATION_RECEIVED;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Removes any pending posts of processStateMachineError after the base cleanup, so the
        // Runnable cannot run once the controller is torn down.
        mHandler.removeCallbacks(processStateMachineError);
    }
}
