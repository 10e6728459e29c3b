/*
 * Runs a Bluetooth LE session with a meter: start stores the address, command queue and callback,
 * then connects. From there the Android GATT callbacks drive a state machine. The steps are
 * connection, service discovery and enabling notifications on the bridge TX characteristic. Each
 * queued command is then sent as frames over the write characteristic, and received frames are
 * acknowledged, until the queue is empty. State, the single in-flight write with its queue and the
 * timeout timer are shared fields touched by GATT callbacks and main-looper posts. A TimeoutTimer
 * restarted on each sign of progress ends the session with an error if activity stops. Connections
 * are cached per address and reused by later sessions.
 */
package com.fenvevik.devicesync.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.enumeration.TransferState;
import com.fenvevik.devicesync.exception.DeviceSyncException;
import com.fenvevik.devicesync.licensing.LicenseChecker;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.GattCharacteristicRouter;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.command.read.EnablePremiumModeCommand;
import com.fenvevik.devicesync.command.read.ReadDieIdCommand;
import com.fenvevik.devicesync.response.Frame;
import com.fenvevik.devicesync.response.ResponseMessage;
import com.fenvevik.devicesync.response.SendMessage;
import com.fenvevik.devicesync.util.BleUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class GattSession {
    public String deviceAddress;
    public BluetoothAdapter bluetoothAdapter;
    public GattCharacteristicRouter characteristicRouter;
    /**
     * Set once a connection or service discovery succeeds, so the timeout handler then reports
     * OPERATION_TIMED_OUT instead of FAILED_TO_CONNECT; connect() clears it.
     */
    public boolean timedOut;
    public BluetoothGatt gatt;
    /**
     * Filled from a completed READ_DIE_ID response and written as the key of any later
     * ENABLE_PREMIUM_MODE command, so the die ID read must be queued before it.
     */
    public String dieId;
    /**
     * True while a write started by writePacket awaits onCharacteristicWrite; it takes the boolean
     * returned by writeCharacteristic.
     */
    public boolean writePending;
    public SessionCallback callback;
    public OperationQueue commandQueue;
    /**
     * True only between connectGatt in connect() and the next connection state change.
     */
    public boolean connected;
    public TransferState state;
    /**
     * Open connections keyed by device address, kept across sessions of the singleton so a later
     * start for the same address skips connectGatt.
     */
    public Map<String, BluetoothGatt> gattByAddress;
    /**
     * Packets that arrived while a write was in flight, sent in FIFO order, one per write
     * completion.
     */
    public LinkedList<byte[]> pendingWrites;
    public TimeoutTimer timer;

    public static GattSession instance;
    public final Context context;

    public GattSession(Context context) {
        pendingWrites = new LinkedList<>();
        this.context = context;
        gattByAddress = new HashMap<>();
    }

    /**
     * Lazily creates the single shared session; the Context of the first call is kept for all
     * later sessions.
     */
    public static GattSession getInstance(Context context) {
        if (instance == null) {
            instance = new GattSession(context);
        }

        return instance;
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a connection opened by connectGatt here sets connected, and it is cleared on
            // the first state change, so later connection events other than a disconnect are dropped.
            if (!connected) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gattByAddress.remove(gatt.getDevice().getAddress());
                    gatt.close();
                    if (gatt == GattSession.this.gatt) {
                        reportFailure(gatt, true, OneTouchError.OPERATION_FAILED);
                    }
                }
                return;
            }

            connected = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                timedOut = true;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.CONNECTED_TO.getString(), gatt.getDevice().getName()));
                    sleepBriefly();
                    gatt.discoverServices();
                    timer.restart();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    timer.stop();
                    // A clean disconnect during a session reconnects: the address is still in
                    // gattByAddress, so connect() reuses that object and calls discoverServices on
                    // it.
                    connect();
                }
            } else {
                reportFailure(gatt, true, OneTouchError.FAILED_TO_CONNECT);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                timedOut = true;
                sleepBriefly();
                // Builds a new characteristic router; finding bridge TX triggers the descriptor
                // write whose completion starts the first command.
                handleServices(gatt.getServices());
                timer.restart();
            } else {
                reportFailure(gatt, false, OneTouchError.OPERATION_FAILED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            timer.restart();
            byte[] incoming = characteristic.getValue();
            // Multi-byte notifications are response frames; a single byte is compared with the
            // first header byte of the current outgoing frame.
            if (incoming.length > 1) {
                handleIncomingPacket(incoming);
            } else {
                byte[] header = commandQueue.currentOperation().getResponse().getCurrentFrame().getHeaderBytes();
                if (incoming[0] == header[0]) {
                    // A match is taken as the signal to continue: sendCommand writes the next
                    // frame, or moves to WAITING_FOR_RESPONSE once nextFrame returns null.
                    applyState(null, TransferState.SEND_ICD_COMMAND);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writePending = false;
            // The next queued packet is written before this write's status is checked, so the
            // queue drains even when the status is a failure.
            if (!pendingWrites.isEmpty()) {
                writePacket(pendingWrites.pop());
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // After a failure acknowledgement the timer is not restarted, so a timer already
                // stopped by the error report stays stopped.
                if (state != TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL) {
                    timer.restart();
                }

                // A written success acknowledgement completes the current command, and a write
                // made in SEND_ICD_COMMAND state sends the following frame. In
                // WAITING_FOR_ACKNOWLEDGEMENT neither branch runs, and the session waits for a
                // notification.
                if (state == TransferState.SEND_ACKNOWLEDGEMENT_AND_SUCCEED) {
                    onCommandSucceeded();
                } else if (state == TransferState.SEND_ICD_COMMAND) {
                    applyState(null, TransferState.SEND_ICD_COMMAND);
                }
            } else {
                reportFailure(GattSession.this.gatt, true, OneTouchError.OPERATION_FAILED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MeterCommand commandType = commandQueue.currentOperation().getCommandType();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                timer.restart();
                // Only software revision and manufacturer name reads deliver a string and advance
                // the queue; a successful read for any other command type only restarts the timer.
                if (commandType == MeterCommand.READ_SOFTWARE_REVISION ||
                        commandType == MeterCommand.READ_MANUFACTURER_NAME) {
                    callback.onValueRead(characteristic.getStringValue(0), commandType);
                    onCommandSucceeded();
                }
            } else {
                reportFailure(gatt, true, OneTouchError.OPERATION_FAILED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completion of the client configuration descriptor write means notifications are on,
            // so the first queued command is sent from here; any other descriptor ends the session
            // with OPERATION_FAILED.
            if (GattUuids.clientCharacteristicConfigUuid.compareTo(descriptor.getUuid()) == 0) {
                timer.restart();
                applyState(null, TransferState.SEND_ICD_COMMAND);
            } else {
                reportFailure(GattSession.this.gatt, true, OneTouchError.OPERATION_FAILED);
            }
        }
    };

    /**
     * Drops the finished command and starts the next; if the queue is now empty, applyState
     * reports success instead.
     */
    private void onCommandSucceeded() {
        OneTouchLogger.getInstance().logDebug(context, StringKey.COMMAND_SUCCEEDED.getString());
        commandQueue.removeHead();
        applyState(null, TransferState.SEND_ICD_COMMAND);
    }

    /**
     * Checks Bluetooth and licensing, then on the main looper opens or reuses the GATT connection
     * and installs a fresh timeout timer. A failed check reports through reportError and stops
     * here.
     */
    private void connect() {
        writePending = false;

        timedOut = false;

        if (!isBluetoothReady()) {
            return;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            callback.onError(OneTouchError.NO_ERROR);
            return;
        }

        final Looper looper = context.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {

                // Reuse a cached connection for this address when there is one
                if (gattByAddress.get(deviceAddress) != null) {
                    gatt = gattByAddress.get(deviceAddress);
                    gatt.discoverServices();
                } else {
                    gatt = device.connectGatt(context, true, gattCallback);
                    connected = true;
                    gattByAddress.put(deviceAddress, gatt);
                }

                // A timer still running from an earlier attempt is stopped, so only the new one
                // can fire.
                if (timer != null && !timer.isStopped()) {
                    timer.stop();
                }

                timer = new TimeoutTimer(looper, new TimeoutTimer.Callback() {
                    @Override
                    public void onTimeout() {

                        bluetoothAdapter.cancelDiscovery();
                        // If no connection or discovery has succeeded in this attempt, a timeout
                        // counts as a failure to connect.
                        reportError(timedOut ? OneTouchError.OPERATION_TIMED_OUT : OneTouchError.FAILED_TO_CONNECT);
                    }
                });
            }
        });
    }

    /**
     * Routes each discovered characteristic by UUID into the router; only bridge TX gets
     * notifications enabled, and bridge RX has its write type set.
     */
    private void dispatchCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        if (GattUuids.recordAccessControlPointUuid.compareTo(gattCharacteristic.getUuid()) == 0) {
            characteristicRouter.setRecordAccessControlPointCharacteristic(gattCharacteristic);
        } else if (GattUuids.glucoseMeasurementUuid.compareTo(gattCharacteristic.getUuid()) == 0) {
            characteristicRouter.setGlucoseMeasurementCharacteristic(gattCharacteristic);
        } else if (GattUuids.bridgeTxUuid.compareTo(gattCharacteristic.getUuid()) == 0) {
            characteristicRouter.setBridgeTxCharacteristic(gattCharacteristic);
            enableNotifications(gattCharacteristic);
        } else if (GattUuids.bridgeRxUuid.compareTo(gattCharacteristic.getUuid()) == 0) {
            gattCharacteristic.setWriteType(2);
            characteristicRouter.setBridgeRxCharacteristic(gattCharacteristic);
        }
    }

    /**
     * Enables notifications locally and writes the client configuration descriptor on the device;
     * onDescriptorWrite continues the session.
     */
    private void enableNotifications(BluetoothGattCharacteristic bgc) {
        gatt.setCharacteristicNotification(bgc, true);
        BluetoothGattDescriptor descriptor = bgc.getDescriptor(GattUuids.clientCharacteristicConfigUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Sends the current command. A framed command writes its next frame and waits for an
     * acknowledgement, or waits for the device's response once every frame is out. A command
     * without a response object becomes a plain characteristic read, answered in
     * onCharacteristicRead.
     */
    private void sendCommand() {
        SendMessage messageResponse;
        DeviceCommand command = commandQueue.currentOperation();
        OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.COMMAND_STARTED.getString(), command.getCommandType().name()));
        // The premium mode key is replaced by the die ID read earlier in the session whenever the
        // two differ.
        if (command.getCommandType() == MeterCommand.ENABLE_PREMIUM_MODE) {
            EnablePremiumModeCommand premium = (EnablePremiumModeCommand) command;
            if (!premium.getKey().equals(dieId)) {
                premium.setKey(dieId);
            }
        }

        messageResponse = command.getResponse();
        if (messageResponse != null) {
            Frame frame = messageResponse.nextFrame();
            if (frame != null) {
                if (frame.getType() != null) {
                    OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.SENT_PACKET.getString(), BleUtil.toHexString(frame.getHeaderBytes())));
                }
                state = TransferState.WAITING_FOR_ACKNOWLEDGEMENT;
                writePacket(frame.getPayload());
            } else {
                state = TransferState.WAITING_FOR_RESPONSE;
            }
        } else {
            BluetoothGattService service = gatt.getService(command.getServiceUuid());
            // Any exception here, such as a missing service, is dropped and no read is issued.
            try {
                gatt.readCharacteristic(service.getCharacteristic(command.getCharacteristicUuid()));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Records the new state and acts on it. An empty queue ends the session successfully whatever
     * the state, which is how removing the last command finishes. The acknowledgement states write
     * the received frame's header bytes back to the device; with a null frame nothing is written.
     */
    private void applyState(@Nullable Frame frame, @NonNull TransferState state) {
        this.state = state;
        if (commandQueue.isEmpty()) {
            callback.onSuccess();
            timer.stop();
            sleepBriefly();
            bluetoothAdapter.cancelDiscovery();
            return;
        }

        switch (state) {
            case SEND_ACKNOWLEDGEMENT_AND_FAIL:
                if (frame != null) {
                    OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.SENT_ACK_AND_FAILED.getString(), BleUtil.toHexString(frame.getPayload())));
                    writePacket(frame.getHeaderBytes());
                }
                break;
            case SEND_ACKNOWLEDGEMENT_AND_WAIT:
                if (frame != null) {
                    OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.SENT_ACK_AND_WAITING.getString(), BleUtil.toHexString(frame.getPayload())));
                    writePacket(frame.getHeaderBytes());
                }
                break;
            case SEND_ACKNOWLEDGEMENT_AND_SUCCEED:
                if (frame != null) {
                    OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.SENT_ACK_AND_SUCCEEDED.getString(), BleUtil.toHexString(frame.getPayload())));
                    writePacket(frame.getHeaderBytes());
                }
                break;
            case SEND_ICD_COMMAND:
                sendCommand();
                break;
            default:
                break;
        }
    }

    /**
     * Parses one notification and appends it to the current command's response message. An
     * incomplete message gives SEND_ACKNOWLEDGEMENT_AND_WAIT. A complete one with a payload goes
     * to the callback and is acknowledged with SEND_ACKNOWLEDGEMENT_AND_SUCCEED, whose write
     * completion advances the queue. An invalid frame gives the fail state with no frame, so no
     * acknowledgement is written.
     */
    private void handleIncomingPacket(byte[] packet) {
        TransferState responseState = TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL;
        Frame frame = new Frame(packet);
        if (frame.isValid()) {
            ResponseMessage message = commandQueue.currentOperation().getFrame();
            message.addFrame(frame);
            if (message.isComplete()) {
                try {
                    byte[] data = message.extractPayload(message.getData());
                    if (data != null) {
                        DeviceCommand command = commandQueue.currentOperation();
                        if (command.getCommandType() == MeterCommand.READ_DIE_ID) {
                            dieId = ((ReadDieIdCommand) command).parseDieId(data);
                        }
                        callback.onPacketReceived(data, command);
                        OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.VALUE_UPDATED.getString(), BleUtil.toHexString(data)));
                        responseState = TransferState.SEND_ACKNOWLEDGEMENT_AND_SUCCEED;
                    } else {
                        // A null payload carries a device error: the failure acknowledgement is
                        // written before the error is reported, and the early return keeps
                        // applyState from running twice.
                        OneTouchError error = message.getError();
                        applyState(frame, TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL);
                        reportFailure(gatt, true, error);
                        return;
                    }
                } catch (DeviceSyncException ignored) {
                    // A payload that cannot be extracted also ends in the fail state, but without
                    // writing an acknowledgement.
                    responseState = TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL;
                    frame = null;
                }
            } else {
                responseState = TransferState.SEND_ACKNOWLEDGEMENT_AND_WAIT;
            }
        } else {
            frame = null;
        }
        applyState(frame, responseState);
    }

    private void writePacket(byte[] packet) {
        // Only one characteristic write may be in flight; later packets are queued
        if (writePending) {
            pendingWrites.add(packet);
            return;
        }
        // The write characteristic comes from the router built in handleServices, so writes must
        // follow service discovery.
        BluetoothGattCharacteristic bgc = characteristicRouter.getWriteCharacteristic();
        bgc.setValue(packet);
        bgc.setWriteType(2);
        writePending = gatt.writeCharacteristic(bgc);
    }

    private void handleServices(List<BluetoothGattService> services) {
        // Replaces the router on every discovery, so characteristics from an earlier connection
        // are dropped; a null service list ends the session with OPERATION_FAILED.
        characteristicRouter = new GattCharacteristicRouter();
        if (services != null) {
            OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.DISCOVERED_SERVICES.getString(), services.size()));
            for (BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    dispatchCharacteristic(characteristic);
                }
                OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.DISCOVERED_CHARACTERISTICS.getString(), service.getCharacteristics().size()));
            }
        } else {
            reportFailure(gatt, true, OneTouchError.OPERATION_FAILED);
        }
    }

    /**
     * Checks for a Bluetooth manager, an adapter, that the adapter is on and that the app is
     * licensed, reporting the first check that fails. It also stores the adapter later used by
     * connect and the timeout.
     */
    private boolean isBluetoothReady() {
        OneTouchError error;

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    if (LicenseChecker.isLicensed(context)) {
                        return true;
                    } else {
                        error = OneTouchError.OPERATION_FAILED;
                    }
                } else {
                    error = OneTouchError.BLUETOOTH_OFF;
                }
            } else {
                error = OneTouchError.BLUETOOTH_NOT_SUPPORTED;
            }
        } else {
            error = OneTouchError.BLUETOOTH_NOT_SUPPORTED;
        }

        reportError(error);

        return false;
    }

    private void reportError(@NonNull OneTouchError error) {
        // Stopping the timer keeps it from firing after the error; without a license every error
        // is reported as OPERATION_FAILED.
        if (timer != null && !timer.isStopped()) {
            timer.stop();
        }

        if (!LicenseChecker.isLicensed(context)) {
            error = OneTouchError.OPERATION_FAILED;
        }
        callback.onError(error);
    }

    public void clearGattCache() {
        // After this the next start for any address calls connectGatt again.
        gattByAddress.clear();
    }

    // Failures are ignored once the timeout timer has been stopped
    private void reportFailure(BluetoothGatt gatt, boolean disconnect, OneTouchError error) {
        if (timer == null || !timer.isStopped()) {
            reportError(error);
        }
    }

    private void sleepBriefly() {
        try {
            // Blocks the calling thread for 300 ms; an interruption is ignored.
            Thread.sleep(300);
        } catch (Exception ignored) {
        }
    }

    /**
     * onSuccess fires when the command queue empties, and onError on a failure or timeout.
     */
    public interface SessionCallback {
        void onSuccess();

        void onValueRead(String value, MeterCommand commandType);

        void onError(OneTouchError error);

        void onPacketReceived(byte[] value, DeviceCommand command);
    }

    /**
     * Replaces the singleton's address, queue and callback, then connects; a start while another
     * session runs redirects all later events to the new callback and queue.
     */
    public void start(String deviceAddress, OperationQueue commandQueue, SessionCallback callback) {
        this.deviceAddress = deviceAddress;
        this.commandQueue = commandQueue;
        this.callback = callback;
        connect();
    }
}
