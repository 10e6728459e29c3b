package com.fenvevik.devicesync.scan;

import android.content.Context;

import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OperationCallback;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.command.read.WriteRealTimeClockCommand;

/**
 * Used to write to the OneTouch device's internal clock.
 */
public final class ClockOperation extends DeviceOperation<Void> {

    /**
     * Epoch-based time value that is passed unchanged to WriteRealTimeClockCommand.
     */
    public final long timestamp;

    /**
     * Initializes a new {@code ClockOperation}
     *
     * @param context        The context in which to start the operation.
     * @param resultCallback The callback that receives the result of the operation.
     * @param device         The device for which the operation will be performed.
     * @param timestamp      The time to write to the device.
     */
    public ClockOperation(Context context, OperationCallback<Void> resultCallback, OneTouchDevice device, long timestamp) {
        super(context, resultCallback, device);
        OneTouchLogger.getInstance().logDebug(context, StringKey.CLOCK_OPERATION_STARTED.getString());
        this.timestamp = timestamp;
    }

    /**
     * Clock writes return no values, so both handlers ignore their input.
     */
    @Override
    public void handleValue(String value, MeterCommand commandType) {
    }

    @Override
    public void handlePacket(byte[] value, DeviceCommand command) {
    }

    @Override
    public DeviceCommand[] createCommands() {
        // A single write-clock command; success is reported once the meter acknowledges it.
        return new DeviceCommand[]{new WriteRealTimeClockCommand(timestamp)};
    }

    @Override
    public Void getResult() {
        // No result; onSuccess receives null.
        return null;
    }
}
