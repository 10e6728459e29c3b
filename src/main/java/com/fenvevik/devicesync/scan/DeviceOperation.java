/*
 * Runs one request against a meter as an abstract base: a subclass supplies the commands to send,
 * consumes the decoded values and raw packets the session hands back, and builds the result from
 * them. execute turns the commands into an OperationQueue for the device type and runs it on the
 * shared GattSession singleton. Session events are relayed to the subclass hooks or to
 * resultCallback, and the optional completion callback is told when either outcome ends.
 */
package com.fenvevik.devicesync.scan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.listener.DeviceOperationCallback;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OperationCallback;
import com.fenvevik.devicesync.command.DeviceCommand;

public abstract class DeviceOperation<T> {

    public final Context context;
    public final OneTouchDevice device;
    public final OperationCallback<T> resultCallback;

    /**
     * Initializes a new {@code DeviceOperation}.
     *
     * @param context        The context in which to start the operation.
     * @param resultCallback The callback that receives the result of the operation.
     * @param device         The device for which the operation will be performed.
     */
    public DeviceOperation(@NonNull Context context, OperationCallback<T> resultCallback, OneTouchDevice device) {
        this.context = context;
        this.resultCallback = resultCallback;
        this.device = device;
    }

    public abstract void handleValue(String value, MeterCommand commandType);

    public abstract void handlePacket(byte[] value, DeviceCommand command);

    public abstract DeviceCommand[] createCommands();

    public abstract T getResult();

    /**
     * The callback argument may be null; when present it is notified after the result or error has
     * been delivered, whichever way the session ends.
     */
    public void execute(@Nullable final DeviceOperationCallback callback) {
        OperationQueue queue = OperationQueue.builder()
                .setDeviceType(device.getType())
                .setOperations(createCommands())
                .build();
        GattSession.getInstance(context).start(device.getIdentifier(), queue, new GattSession.SessionCallback() {
            @Override
            public void onSuccess() {
                // onOperationFinished always precedes onSuccess, and getResult is read only after
                // the whole queue has been processed.
                resultCallback.onOperationFinished(device);
                resultCallback.onSuccess(device, getResult());
                OneTouchLogger.getInstance().logDebug(context, StringKey.OPERATION_COMPLETE.getString());
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onValueRead(String value, MeterCommand commandType) {
                // Values and packets go straight to the subclass hooks, which build up what
                // getResult later returns.
                handleValue(value, commandType);
            }

            @Override
            public void onError(OneTouchError error) {
                // Glucose records read before the failure are still delivered
                if ((DeviceOperation.this instanceof GlucoseRecordOperation) &&
                        !((BloodGlucoseRecordResponse) getResult()).getBloodGlucoseRecords().isEmpty()) {
                    resultCallback.onPartialSuccess(error, device, getResult());
                } else {
                    // All other operations, and glucose reads that gathered no records, receive
                    // only the error.
                    resultCallback.onError(error);
                }
                OneTouchLogger.getInstance().logDebug(context, String.format(StringKey.OPERATION_FAILED.getString(), error.name()));
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onPacketReceived(byte[] value, DeviceCommand command) {
                handlePacket(value, command);
            }
        });
    }
}
