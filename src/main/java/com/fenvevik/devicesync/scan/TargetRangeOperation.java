/*
 * Writes one blood glucose target value to the meter and reports the value returned in the reply.
 * createCommands sends a single WriteTargetRangeCommand for the chosen target type and value.
 * handlePacket parses the reply into result, and getResult returns it boxed.
 */
package com.fenvevik.devicesync.scan;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OperationCallback;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.command.read.WriteTargetRangeCommand;

public final class TargetRangeOperation extends DeviceOperation<Integer>
{
    /**
     * Stays 0 until a WRITE_TARGET_RANGE reply is handled; replies of other types leave it
     * unchanged.
     */
    public int result;
    public final Integer value;
    public final BloodGlucoseTargetType targetType;

    public TargetRangeOperation(@NonNull final Context context,
                                final OperationCallback<Integer> callback,
                                final OneTouchDevice device,
                                final BloodGlucoseTargetType targetType,
                                final Integer value)
    {
        super(context, callback, device);
        OneTouchLogger.getInstance().logDebug(context, StringKey.TARGET_RANGE_OPERATION_STARTED.getString());
        this.targetType = targetType;
        this.value = value;
    }

    @Override
    public void handlePacket(final byte[] data, final DeviceCommand command)
    {
        if (command.getCommandType() == MeterCommand.WRITE_TARGET_RANGE)
        {
            this.result = ((WriteTargetRangeCommand) command).parseTargetValue(data);
        }
    }

    /**
     * String values are ignored; the result comes only from the packet reply.
     */
    @Override
    public void handleValue(final String value, final MeterCommand command)
    {

    }

    @Override
    public DeviceCommand[] createCommands()
    {
        return new DeviceCommand[] {new WriteTargetRangeCommand(this.targetType,
                this.value)};
    }

    @Override
    public Integer getResult()
    {
        return this.result;
    }
}
