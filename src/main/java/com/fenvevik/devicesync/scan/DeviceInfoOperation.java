/*
 * Reads a meter's settings and counters into one OneTouchDeviceInfo. createCommands lists the
 * commands to send, optionally starting with a clock write. handlePacket routes each parsed packet
 * reply into deviceInfoBuilder, and the software revision arrives as a string through handleValue.
 * getResult builds the info from whatever the builder holds, so it reflects only the replies
 * handled before it is called.
 */
package com.fenvevik.devicesync.scan;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.DeviceInfoBuilder;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceInfo;
import com.fenvevik.devicesync.model.OperationCallback;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.command.info.ReadSoftwareRevisionCommand;
import com.fenvevik.devicesync.command.read.ReadRealTimeClockCommand;
import com.fenvevik.devicesync.command.read.ReadRecordCounterCommand;
import com.fenvevik.devicesync.command.read.ReadTargetRangeCommand;
import com.fenvevik.devicesync.command.read.ReadUnitOfMeasureCommand;
import com.fenvevik.devicesync.command.read.WriteRealTimeClockCommand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class DeviceInfoOperation extends DeviceOperation<OneTouchDeviceInfo>
{
    /**
     * When true, the meter clock is set to the phone's current time before anything is read.
     */
    public final boolean includeClock;

    public final DeviceInfoBuilder deviceInfoBuilder = new DeviceInfoBuilder();

    public DeviceInfoOperation(@NonNull final Context context,
                               final OperationCallback<OneTouchDeviceInfo> callback,
                               final OneTouchDevice device,
                               final boolean includeClock)
    {
        super(context, callback, device);
        OneTouchLogger.getInstance().logDebug(context, StringKey.DEVICE_INFO_OPERATION_STARTED.getString());
        this.includeClock = includeClock;
    }

    @Override
    public void handlePacket(final byte[] data, final DeviceCommand command)
    {
        // Each type casts the command back to its concrete class to use that class's parser;
        // replies of other types, such as the clock write, are ignored.
        switch (command.getCommandType())
        {
            case READ_REAL_TIME_CLOCK:
                final Long time = ((ReadRealTimeClockCommand) command).parseTime(data);
                this.deviceInfoBuilder.setTime(time);
                break;
            case READ_UNIT_OF_MEASURE:
                final UnitOfMeasure measure = ((ReadUnitOfMeasureCommand) command)
                        .parseUnitOfMeasure(data);
                this.deviceInfoBuilder.setUnitOfMeasure(measure);
                break;
            case READ_TARGET_RANGE:
                final ReadTargetRangeCommand tmp = (ReadTargetRangeCommand) command;
                // The target type comes from the command, not the reply, so each of the several
                // ReadTargetRangeCommand instances fills its own slot in the builder.
                this.deviceInfoBuilder.setTargetRange(tmp.getTargetType(),
                        tmp.parseValue(data)
                        .getRawValue());
                break;
            case READ_GLUCOSE_RECORD_COUNTER:
                final int count = ((ReadRecordCounterCommand) command).parseCount(data);
                this.deviceInfoBuilder.setRecordCount(count);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleValue(final String value, final MeterCommand command)
    {
        // Only the software revision is taken from string values; all others are ignored.
        if (command ==
                MeterCommand.READ_SOFTWARE_REVISION)
        {
            this.deviceInfoBuilder.setSoftwareRevision(value);
        }
    }

    @Override
    public DeviceCommand[] createCommands()
    {
        final List<DeviceCommand> operations = new ArrayList<>();
        // The write is queued ahead of the clock read, so the time read back is the one just
        // written. The timestamp is taken when the commands are created, not when they are sent.
        if (this.includeClock)
        {
            operations.add(new WriteRealTimeClockCommand(Calendar.getInstance()
                    .getTimeInMillis()));
        }

        operations.add(new ReadRealTimeClockCommand());
        operations.add(new ReadUnitOfMeasureCommand());
        operations.add(new ReadTargetRangeCommand(BloodGlucoseTargetType.HIGH));
        operations.add(new ReadTargetRangeCommand(BloodGlucoseTargetType.LOW));
        operations.add(new ReadSoftwareRevisionCommand());
        operations.add(new ReadRecordCounterCommand());
        // Reflect meters get four extra meal-based target reads; other meters get only the high
        // and low reads.
        if (device.getType().isReflectMeter())
        {
            operations.add(new ReadTargetRangeCommand(BloodGlucoseTargetType.BEFORE_MEAL_HIGH));
            operations.add(new ReadTargetRangeCommand(BloodGlucoseTargetType.BEFORE_MEAL_LOW));
            operations.add(new ReadTargetRangeCommand(BloodGlucoseTargetType.AFTER_MEAL_HIGH));
            operations.add(new ReadTargetRangeCommand(BloodGlucoseTargetType.AFTER_MEAL_LOW));
        }

        return operations.toArray(new DeviceCommand[operations.size()]);
    }

    @Override
    public OneTouchDeviceInfo getResult()
    {
        // Builds from the builder's current content on each call; no commands are sent here.
        return this.deviceInfoBuilder.build();
    }
}
