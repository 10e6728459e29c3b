/*
 * Parses the 16-byte enhanced record response into one BloodGlucoseRecord, or returns null for any
 * other length. The comment byte is read according to deviceType, which comes from setDeviceType
 * in DeviceCommand, so that call should come before parseRecord. The constructor sends an empty
 * payload.
 */
package com.fenvevik.devicesync.command.read;

import androidx.annotation.Nullable;

import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.IntegrityStatus;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.enumeration.MeterErrorType;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.model.BloodGlucoseRecordBuilder;
import com.fenvevik.devicesync.model.BloodGlucoseValue;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.TimeUtil;

import java.util.Arrays;

/**
 * Reads a single blood glucose record from the glucose meter by record index.
 */
public class ReadEnhancedRecordCommand extends DeviceCommand {

    public ReadEnhancedRecordCommand(int recordIndex) {
        setData(new byte[] {}, false);
    }

    @Nullable
    public BloodGlucoseRecord parseRecord(byte[] data) {

        if (data == null || data.length != 16) {
            return null;
        }

        // Layout: bytes 0-1 are the time zone, 2 the test type, 3-4 the anchor, 5-8 seconds since
        // 2000, 9-10 the glucose value, 11 the meal tag, 12 the comment, 13-14 the battery level
        // and 15 the integrity status.
        int timeZoneValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 0, 2));
        int testTypeValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 2, 3));
        int anchor = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 3, 5));
        int timestampValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 5, 9));
        int value = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 9, 11));
        int mealTagValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 11, 12));
        int commentValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 12, 13));
        int batteryLevelValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 13, 15));
        int integrityValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 15, 16));

        // Unlike the bulk parser, only CORRUPT marks the record corrupted, including out-of-range
        // codes mapped to it; ERROR does not.
        IntegrityStatus corrupt = valueAt(IntegrityStatus.values(), integrityValue, IntegrityStatus.CORRUPT);

        // Reflect meters use the comment byte as event tag bits and keep NO_COMMENT as the
        // comment. Every other type, including a deviceType left null, maps the byte to a comment
        // and keeps zero tags. For example, comment byte 0x05 gives tags 0x05 on VERIO_REFLECT,
        // but elsewhere it gives tags 0x00 and comment index 5 if the enum has one.
        byte eventTags = 0x00;
        BloodGlucoseCommentType eventType = BloodGlucoseCommentType.NO_COMMENT;
        if (deviceType == OneTouchDeviceType.VERIO_REFLECT || deviceType == OneTouchDeviceType.ULTRA_PLUS_REFLECT) {
            eventTags = (byte) commentValue;
        } else {
            eventType = valueAt(BloodGlucoseCommentType.values(), commentValue, BloodGlucoseCommentType.NO_COMMENT);
        }

        // Build the BloodGlucoseRecord using the builder.
        return new BloodGlucoseRecordBuilder()
                .setDate(TimeUtil.fromSecondsSince2000(timestampValue))
                .setValue(new BloodGlucoseValue(value))
                .setTestType(valueAt(BloodGlucoseTestType.values(), testTypeValue, BloodGlucoseTestType.values()[0]))
                .setMealTag(valueAt(MealTag.values(), mealTagValue, MealTag.values()[0]))
                .setComment(valueAt(BloodGlucoseCommentType.values(), commentValue, BloodGlucoseCommentType.NO_COMMENT))
                .setBatteryLevel(batteryLevelValue)
                .setCorrupted(corrupt == IntegrityStatus.CORRUPT)
                .setComment(eventType)
                .setEventTags(eventTags)
                .setBatteryLevel(batteryLevelValue)
                .setDeviceError(MeterErrorType.NO_ERROR)
                .setAnchor(anchor)
                .build();
    }

    /**
     * Falls back rather than throwing when a code lies outside the enum.
     */
    private static <E> E valueAt(E[] values, int index, E fallback) {
        return index >= 0 && index < values.length ? values[index] : fallback;
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_ENHANCED_GLUCOSE_RECORD;
    }
}
