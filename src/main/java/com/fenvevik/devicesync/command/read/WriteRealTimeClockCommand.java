/*
 * Defines the WRITE_REAL_TIME_CLOCK command, whose constructor converts the given timestamp with
 * TimeUtil and stores an empty payload.
 */
package com.fenvevik.devicesync.command.read;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.util.TimeUtil;

public class WriteRealTimeClockCommand extends DeviceCommand {

    public WriteRealTimeClockCommand(@NonNull long timestamp) {
        long seconds = TimeUtil.toSecondsSince2000(timestamp);

        setData(new byte[] { }, false);
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.WRITE_REAL_TIME_CLOCK;
    }
}
