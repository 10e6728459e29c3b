/*
 * Reads one glucose target value. Unlike the other read commands, the constructor builds no
 * payload. setDeviceType picks a target code and the secured flag from the target type and the
 * device, then calls setData, so it must run before the command is sent. parseValue packs the
 * reply bytes into a BloodGlucoseValue.
 */
package com.fenvevik.devicesync.command.read;

import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.model.BloodGlucoseValue;
import com.fenvevik.devicesync.util.BleUtil;

/**
 * Reads a target range value (low, high, before meal low and high, after meal low and high)
 * from the blood glucose meter.
 */
public class ReadTargetRangeCommand extends DeviceCommand {

    public final BloodGlucoseTargetType targetType;

    public OneTouchDeviceType currentDeviceType;

    public ReadTargetRangeCommand(BloodGlucoseTargetType targetType) {
        this.targetType = targetType;
    }

    /**
     * The whole reply is packed as one number, and the narrowing cast keeps its low 32 bits.
     */
    public BloodGlucoseValue parseValue(byte[] data) {
        final long result = BleUtil.packBytesReversed(data);
        return new BloodGlucoseValue((int) result);
    }

    /**
     * Builds the command data for the target type and the given device type.
     */
    @Override
    public void setDeviceType(OneTouchDeviceType deviceType) {
        currentDeviceType = deviceType;

        super.setDeviceType(deviceType);

        // Only the LOW and HIGH cases depend on the device. For those two, switching on a null
        // deviceType throws NullPointerException.
        boolean secured = false;
        int targetCode = 0;

        switch (targetType) {

            case BEFORE_MEAL_LOW:
                targetCode = 13;
                break;

            case BEFORE_MEAL_HIGH:
                targetCode = 14;
                break;

            case AFTER_MEAL_LOW:
                targetCode = 15;
                break;

            case AFTER_MEAL_HIGH:
                targetCode = 16;
                break;

            case LOW:

                // Verio and Ultra Plus Flex meters take the secured route, but their codes are the
                // same as the default ones, 7 and 8.
                switch (currentDeviceType) {

                    case VERIO_REFLECT:
                    case ULTRA_PLUS_REFLECT:
                        targetCode = 11;
                        break;

                    case VERIO_FLEX:
                    case ULTRA_PLUS_FLEX:
                        secured = true;
                        targetCode = 7;
                        break;

                    case SELECT_PLUS_FLEX:
                        targetCode = 9;
                        break;

                    default:
                        targetCode = 7;
                        break;

                }
                break;

            case HIGH:

                switch (currentDeviceType) {

                    case VERIO_REFLECT:
                    case ULTRA_PLUS_REFLECT:
                        targetCode = 12;
                        break;

                    case VERIO_FLEX:
                    case ULTRA_PLUS_FLEX:
                        secured = true;
                        targetCode = 8;
                        break;

                    case SELECT_PLUS_FLEX:
                        targetCode = 10;
                        break;

                    default:
                        targetCode = 8;
                        break;

                }
                break;

        }

        // The payload is {header, 10, 2, code}, with header 0x03 when secured and 0x04 otherwise.
        // For example, LOW on VERIO_FLEX gives {0x03, 10, 2, 7} with secured true, and HIGH on
        // SELECT_PLUS_FLEX gives {0x04, 10, 2, 10}.
        setData(new byte[] {secured ? (byte) 0x03 : 0x04, 10, 2, (byte) targetCode}, secured);
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_TARGET_RANGE;
    }

    public BloodGlucoseTargetType getTargetType() {
        return targetType;
    }

}
