/*
 * Reads the meter clock. parseTime turns a four-byte payload into epoch milliseconds via
 * TimeUtil.fromSecondsSince2000, and a payload of any other length into the Calendar epoch instant
 * of the default time zone.
 */
package com.fenvevik.devicesync.command.read;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.TimeUtil;

import java.util.Calendar;

/**
 * Reads the meter's real time clock.
 */
public class ReadRealTimeClockCommand extends DeviceCommand {

    public ReadRealTimeClockCommand() {
        setData(new byte[] {}, false);
    }

    @NonNull
    public Long parseTime(byte[] data) {
        if (isValidTimeData(data)) {
            return TimeUtil.fromSecondsSince2000(BleUtil.packBytesReversed(data));
        }

        // clear() unsets every field, so the computed time is the Calendar epoch in the default
        // time zone, not the current time.
        Calendar epoch = Calendar.getInstance();
        epoch.clear();

        return epoch.getTimeInMillis();
    }

    public boolean isValidTimeData(byte[] data) {
        return data.length == 4;
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_REAL_TIME_CLOCK;
    }

}
