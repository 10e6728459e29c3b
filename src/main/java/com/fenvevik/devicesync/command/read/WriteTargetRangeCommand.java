/*
 * Builds the command that writes one blood glucose target. It keeps the target type and value from
 * construction and builds its eight-byte payload only when setDeviceType is called, because the
 * code byte for LOW and HIGH targets differs by meter model. This class sets no payload before
 * that call. parseTargetValue turns a reply back into an int through BleUtil.
 */
package com.fenvevik.devicesync.command.read;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.util.BleUtil;

public class WriteTargetRangeCommand extends DeviceCommand {

    public final BloodGlucoseTargetType targetType;
    public final int targetValue;

    public WriteTargetRangeCommand(BloodGlucoseTargetType targetType, int targetValue) {
        super();

        this.targetType = targetType;
        this.targetValue = targetValue;
    }

    public int parseTargetValue(byte[] data) {
        return BleUtil.packBytesReversed(data);
    }

    @Override
    public void setDeviceType(OneTouchDeviceType deviceType) {
        super.setDeviceType(deviceType);

        // Layout: the fixed bytes 0x03 0x0a 0x01, the target code in byte 3, then the value as
        // four bytes with the low byte first. A value of 180 (0xB4) gives B4 00 00 00 in bytes 4
        // to 7.
        byte[] newData = new byte[8];
        newData[0] = (byte) 0x03;
        newData[1] = (byte) 0x0a;
        newData[2] = (byte) 0x01;
        // Byte 3 stays 0x00 if targetType matches none of the cases below.
        newData[3] = (byte) 0x00;
        newData[4] = (byte) (targetValue & (0xFF));
        newData[5] = (byte) ((targetValue >> 8) & (0xFF));
        newData[6] = (byte) ((targetValue >> 16) & (0xFF));
        newData[7] = (byte) ((targetValue >> 24) & (0xFF));

        // The target code in byte 3 depends on the target type and, for LOW/HIGH, on the meter model.
        switch (targetType) {
            case LOW:
                // Any model not listed takes the default code shared with VERIO_FLEX and
                // ULTRA_PLUS_FLEX: 0x07 here and 0x08 for HIGH.
                switch (deviceType) {
                    case SELECT_PLUS_FLEX:
                        newData[3] = (byte) 0x09;
                        break;
                    case VERIO_REFLECT:
                    case ULTRA_PLUS_REFLECT:
                        newData[3] = (byte) 0x0b;
                        break;
                    case VERIO_FLEX:
                    case ULTRA_PLUS_FLEX:
                    default:
                        newData[3] = (byte) 0x07;
                        break;
                }
                break;

            case HIGH:
                switch (deviceType) {
                    case SELECT_PLUS_FLEX:
                        newData[3] = (byte) 0x0a;
                        break;
                    case VERIO_REFLECT:
                    case ULTRA_PLUS_REFLECT:
                        newData[3] = (byte) 0x0c;
                        break;
                    case VERIO_FLEX:
                    case ULTRA_PLUS_FLEX:
                    default:
                        newData[3] = (byte) 0x08;
                        break;
                }
                break;

            case BEFORE_MEAL_LOW:
                newData[3] = (byte) 0x0d;
                break;

            case BEFORE_MEAL_HIGH:
                newData[3] = (byte) 0x0e;
                break;

            case AFTER_MEAL_LOW:
                newData[3] = (byte) 0x0f;
                break;

            case AFTER_MEAL_HIGH:
                newData[3] = (byte) 0x10;
                break;
        }

        setData(newData, true);
    }

    @Override
    public MeterCommand getCommandType() { return MeterCommand.WRITE_TARGET_RANGE; }
}
