/*
 * Defines the command that asks for the meter's unit of measure with an empty payload, and turns
 * the reply bytes into a unit.
 */
package com.fenvevik.devicesync.command.read;

import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.util.BleUtil;

public class ReadUnitOfMeasureCommand extends DeviceCommand {

    public ReadUnitOfMeasureCommand() {
        setData(new byte[] { }, false);
    }

    /**
     * The reply is packed into an int by BleUtil, and only two values map to a unit: 0 gives MGDL,
     * 1 gives MMOLL, and any other value gives null.
     */
    public UnitOfMeasure parseUnitOfMeasure(byte[] data) {
        int value = BleUtil.packBytesReversed(data);
        if (value == 0) {
            return UnitOfMeasure.MGDL;
        } else if (value == 1) {
            return UnitOfMeasure.MMOLL;
        }
        return null;
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_UNIT_OF_MEASURE;
    }
}
