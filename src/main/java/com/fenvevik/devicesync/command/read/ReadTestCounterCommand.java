/*
 * Reads the meter's test counter: parseCount packs the whole reply with BleUtil.packBytesReversed
 * into an int, and the constructor sends an empty payload.
 */
package com.fenvevik.devicesync.command.read;

import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.util.BleUtil;

/**
 * Reads the test counter from the blood glucose meter.
 */
public class ReadTestCounterCommand extends DeviceCommand {

    public ReadTestCounterCommand() {
        setData(new byte[] {}, false);
    }

    public int parseCount(byte[] data) {
        final long result = BleUtil.packBytesReversed(data);
        return (int) result;
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_TEST_COUNTER;
    }

}
