/*
 * Drives a peripheral through a short GATT exchange that sets its clock and then shuts it off.
 * After performOperation connects, onServicesDiscovered caches the custom characteristic and
 * starts the state machine. Each stateMachine call performs one step and advances machineState,
 * which carries progress between calls. Steps run 20 ms after being posted to mHandler through
 * runStateMachine, and the pending Runnable is kept so cleanup can cancel it. The write steps use
 * the cached characteristic, so onServicesDiscovered must run before them.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.ble.ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates;

/**
 * BluetoothScanningController subclass for the foracare meters that can set the device time
 */
public class ForaCareGlucoseScanningController extends BluetoothScanningController {
    /**
     * Written by both send states and matched by UUID in LISTEN_FOR_CLOCK_TIME; stays null until
     * onServicesDiscovered runs.
     */
    public BluetoothGattCharacteristic discoveredCustomCharacteristic = null;
    /**
     * Only the latest scheduled step is held, since each runStateMachine call replaces it, so
     * cleanup can cancel just that one.
     */
    public Runnable processStateMachineError;
    /**
     * Read by every stateMachine call to choose the step; it stays put when a response is ignored
     * or the machine is DONE.
     */
    public BelnovelBluetoothForaCareReadingControllerStates machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
    public ForaCareGlucoseScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    public void cleanup(){
        super.cleanup();
        // Drops the pending delayed step so stateMachine does not run against a connection that
        // has been torn down.
        mHandler.removeCallbacks(processStateMachineError);
    }

    @Override
    public void onServicesDiscovered(final RxBleDevice device, final RxBleConnection gatt, final int status) {
        discoveredCustomCharacteristic = findCharacteristic(gatt, "00001523-1212-EFDE-1523-785FEABCD123", "00001524-1212-EFDE-1523-785FEABCD123");
        // Characteristic and descriptor are null here because the first state reads neither.
        runStateMachine(device, gatt, null, null, status);
    }

    @Override
    public void performOperation() {
        BelnovelLog.d("connectToBluetoothPeripheral: connecting");
        setState(ControllerState.CONNECTING);
        registerCommonFilters();
        belnovelConnectGatt(bluetoothDevice, false);
    }

    public void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status){
        // The arguments are captured so the delayed step acts on the event that scheduled it.
        processStateMachineError = new Runnable(){@Override public void run(){stateMachine(device, gatt, characteristic, descriptor, status);}};
        //run the next step of the state machine after a short delay
        mHandler.postDelayed(processStateMachineError, 20L);
    }

    public void stateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status){
        BelnovelLog.i(machineState.getText());
        BluetoothGattCharacteristic localCharacteristic;
        byte[] writeBuffer = new byte[8];
        switch(machineState){
            case SEND_CUSTOM_INDICATION_COMMAND:
                //enable indications on the custom ForaCare characteristic
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);
                machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                break;
            case SEND_WRITE_CLOCK_TIME_REQUEST:
                localCharacteristic = discoveredCustomCharacteristic;
                // Fills the buffer with the clock command, adds the clock data, then stores the
                // checksummed array returned by setCheckSum in the characteristic, which is what
                // gets written.
                ByteUtil.setByteArray(writeBuffer, ForaCareBaseController.WRITE_CLOCK_TIME);
                ForaCareBaseController.setWriteClockData(writeBuffer);
                localCharacteristic.setValue(ForaCareBaseController.setCheckSum(writeBuffer));
                writeCharacteristic(device, gatt, localCharacteristic, localCharacteristic.getValue());
                machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                break;
            case LISTEN_FOR_CLOCK_TIME:
                localCharacteristic = characteristic;
                // Events from other characteristics leave the state unchanged, so a later
                // indication can still complete this step.
                if(!localCharacteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")){
                    break;
                }
                // Responses shorter than eight bytes are ignored the same way.
                if(localCharacteristic.getValue().length < 8){
                    break;
                }
                machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                BelnovelLog.i(machineState.getText());
                //the response values are not used, only its arrival; falls through to send the shutoff request
            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                localCharacteristic = discoveredCustomCharacteristic;
                localCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(device, gatt, localCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);
                machineState = BelnovelBluetoothForaCareReadingControllerStates.DONE;
                break;
            case DONE:
                // Reports success with whatever records the base controller holds; this flow
                // itself adds none.
                handleSuccess(getBluetoothPeripheral(), records);
                break;
            default:
                break;
        }
    }
}
