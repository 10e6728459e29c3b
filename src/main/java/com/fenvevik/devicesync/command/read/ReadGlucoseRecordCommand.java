/*
 * Parses a single stored glucose record response into a BloodGlucoseRecord. The record index given
 * at construction is kept as the anchor and copied into the parsed record, because the parser
 * reads no anchor from the payload. The constructor sends an empty payload.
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
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.model.BloodGlucoseRecordBuilder;
import com.fenvevik.devicesync.model.BloodGlucoseValue;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.TimeUtil;

import java.util.Arrays;

/**
 * Reads a single blood glucose record from the glucose meter by record index.
 */
public class ReadGlucoseRecordCommand extends DeviceCommand {

    public int anchor;

    public ReadGlucoseRecordCommand(int recordIndex) {
        anchor = recordIndex;
        setData(new byte[] {}, false);
    }

    @Nullable
    public BloodGlucoseRecord parseRecord(byte[] data) {

        // Payloads need at least ten bytes: 0-3 seconds since 2000, 4-5 the glucose value, 6 the
        // test type, 7 the meal tag, 8 the comment and 9 the integrity status. An eleventh byte,
        // when present, is an error code.
        if (data == null || data.length < 10) {
            return null;
        }

        int timestampValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 0, 4));
        int value = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 4, 6));
        int testTypeValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 6, 7));
        int mealTagValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 7, 8));
        int commentValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 8, 9));
        int integrityValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 9, 10));
        IntegrityStatus corrupt = valueAt(IntegrityStatus.values(), integrityValue, IntegrityStatus.CORRUPT);
        int errorValue = 0;

        if (data.length >= 11) {
            errorValue = BleUtil.packBytesReversed(Arrays.copyOfRange(data, 10, 11));
        }

        // errorValue + 1 <= length is the same as errorValue < length. With N error types, code
        // N-1 maps to the last type and code N or above falls back to NO_ERROR. Without the
        // eleventh byte the code is 0, the first type.
        MeterErrorType error = errorValue + 1 <= MeterErrorType.values().length ? MeterErrorType.values()[errorValue] : MeterErrorType.NO_ERROR;

        // The comment byte is used twice: mapped to a comment type, and raw as event tags.
        return new BloodGlucoseRecordBuilder()
                .setDate(TimeUtil.fromSecondsSince2000(timestampValue))
                .setValue(new BloodGlucoseValue(value))
                .setTestType(valueAt(BloodGlucoseTestType.values(), testTypeValue, BloodGlucoseTestType.values()[0]))
                .setMealTag(valueAt(MealTag.values(), mealTagValue, MealTag.values()[0]))
                .setComment(valueAt(BloodGlucoseCommentType.values(), commentValue, BloodGlucoseCommentType.NO_COMMENT))
                .setCorrupted(corrupt == IntegrityStatus.CORRUPT)
                .setDeviceError(error)
                .setAnchor(anchor)
                .setEventTags((byte)commentValue)
                .build();
    }

    /**
     * Returns the fallback instead of throwing for codes outside the enum.
     */
    private static <E> E valueAt(E[] values, int index, E fallback) {
        return index >= 0 && index < values.length ? values[index] : fallback;
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_GLUCOSE_RECORD;
    }
}
