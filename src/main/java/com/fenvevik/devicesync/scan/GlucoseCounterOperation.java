/*
 * Reads the meter's record counter and test counter in one pass. createCommands issues both reads,
 * and handlePacket stores each parsed count in its field by command type. getResult wraps the two
 * fields in an immutable GlucoseCounterResult.
 */
package com.fenvevik.devicesync.scan;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OperationCallback;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.command.read.ReadRecordCounterCommand;
import com.fenvevik.devicesync.command.read.ReadTestCounterCommand;

public final class GlucoseCounterOperation extends DeviceOperation<GlucoseCounterOperation.GlucoseCounterResult>
{
    /**
     * Both counts stay 0 until their reply is handled, so a result taken early, or after a missing
     * reply, reports 0.
     */
    public int recordCount;
    public int testCount;

    public GlucoseCounterOperation(@NonNull final Context context,
                                   final OperationCallback<GlucoseCounterResult> callback,
                                   final OneTouchDevice device)
    {
        super(context, callback, device);
        OneTouchLogger.getInstance().logDebug(context, StringKey.GLUCOSE_COUNTER_OPERATION_STARTED.getString());
    }

    @Override
    public void handlePacket(final byte[] data, final DeviceCommand command)
    {
        switch (command.getCommandType())
        {
            case READ_GLUCOSE_RECORD_COUNTER:
                this.recordCount = ((ReadRecordCounterCommand) command).parseCount(data);
                break;
            case READ_TEST_COUNTER:
                this.testCount = ((ReadTestCounterCommand) command).parseCount(data);
                break;
            default:
                break;

        }
    }

    /**
     * String values are ignored; both counts come only through handlePacket.
     */
    @Override
    public void handleValue(final String value, final MeterCommand command)
    {

    }

    @Override
    public DeviceCommand[] createCommands()
    {
        // The record count is requested before the test count; each reply is matched by command
        // type, so reply order does not change which field is set.
        return new DeviceCommand[]{new ReadRecordCounterCommand(),
                new ReadTestCounterCommand()};
    }

    @Override
    public GlucoseCounterResult getResult()
    {
        // Copies the current counts, so later packets do not change a result already returned.
        return new GlucoseCounterResult(this.recordCount,
                this.testCount);
    }

    /**
     * Immutable pair of counts; GlucoseRecordOperation takes it to decide which records to
     * request.
     */
    public static final class GlucoseCounterResult
    {
        public final int recordCount;
        public final int testCount;

        public GlucoseCounterResult(final int recordCount,
                                    final int testCount)
        {
            this.recordCount = recordCount;
            this.testCount = testCount;
        }

        public int getRecordCount()
        {
            return this.recordCount;
        }

        public int getTestCount()
        {
            return this.testCount;
        }
    }
}
