/*
 * Reads the stored record count: parseCount packs the entire reply, whatever its length, through
 * BleUtil.packBytesReversed, and the constructor sends an empty payload.
 */
package com.fenvevik.devicesync.command.read;

import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.util.BleUtil;

/**
 * Reads the number of records stored on the blood glucose meter.
 */
public class ReadRecordCounterCommand extends DeviceCommand {

    public ReadRecordCounterCommand() {
        setData(new byte[] {}, false);
    }

    public int parseCount(byte[] data) {
        return BleUtil.packBytesReversed(data);
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_GLUCOSE_RECORD_COUNTER;
    }

}
