/*
 * Parses a bulk-read response into glucose records. parseRecords walks the payload in fixed
 * 14-byte slices and decodes each field with BleUtil.packBytesReversed. It maps the small codes
 * onto enums through valueAt and feeds them into a BloodGlucoseRecordBuilder. The constructor
 * sends an empty payload.
 */
package com.fenvevik.devicesync.command.read;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads records in bulk from the blood glucose meter.
 */
public class ReadBulkRecordsCommand extends DeviceCommand {

    public ReadBulkRecordsCommand (int startIndex, int numberOfRecords) {
        setData(new byte[] {}, false);
    }

    public List<BloodGlucoseRecord> parseRecords(byte[] data) {

        List<BloodGlucoseRecord> bgRecords = new ArrayList<>();

        // A null, short or ragged payload yields an empty list rather than a partial one. For
        // example, 28 bytes give two records, while 20 bytes give none because 20 % 14 is 6.
        if (data == null
                || data.length < 14
                || data.length % 14 != 0) {
            return bgRecords;
        }

        int start = 0;
        int numBytes = 14;
        byte[] tmp = new byte[numBytes];
        while (start < data.length) {
            System.arraycopy(data, start, tmp, 0, numBytes);

            // Slice layout: bytes 0-1 are the anchor, 2-5 seconds since 2000, 6-7 the glucose
            // value, 8 the test type, 9 the meal tag, 10 the comment, 11-12 the battery level and
            // 13 the integrity status.
            int anchor = BleUtil.packBytesReversed(Arrays.copyOfRange(tmp, 0, 2));
            int timeStamp = BleUtil.packBytesReversed(Arrays.copyOfRange(tmp, 2, 6));
            int glucoseValue = BleUtil.packBytesReversed(Arrays.copyOfRange(tmp, 6, 8));
            int testTypeValue = BleUtil.packBytesReversed(Arrays.copyOfRange(tmp, 8, 9));
            int mealTagValue = BleUtil.packBytesReversed(Arrays.copyOfRange(tmp, 9, 10));
            int commentValue = BleUtil.packBytesReversed(Arrays.copyOfRange(tmp, 10, 11));
            // The raw comment byte is captured before clamping, so event tags keep the original
            // value even when it is out of range for the comment enum.
            byte commentByte = (byte) commentValue;

            if (commentValue >= BloodGlucoseCommentType.values().length) {
                commentValue = 0;
            }
            int batteryLevel = BleUtil.packBytesReversed(Arrays.copyOfRange(tmp, 11, 13));
            int integrityValue = BleUtil.packBytesReversed(Arrays.copyOfRange(tmp, 13, 14));
            // Integrity codes outside the enum count as CORRUPT.
            IntegrityStatus corruptValue = valueAt(IntegrityStatus.values(), integrityValue, IntegrityStatus.CORRUPT);


            // Slices marked ERROR with a zero glucose value are dropped. Any other status besides
            // NOT_CORRUPT, including ERROR with a non-zero value, is kept but flagged corrupted.
            if (!(corruptValue == IntegrityStatus.ERROR && glucoseValue == 0)) {
                bgRecords.add(new BloodGlucoseRecordBuilder()
                        .setDate(TimeUtil.fromSecondsSince2000(timeStamp))
                        .setValue(new BloodGlucoseValue(glucoseValue))
                        .setTestType(valueAt(BloodGlucoseTestType.values(), testTypeValue, BloodGlucoseTestType.values()[0]))
                        .setMealTag(valueAt(MealTag.values(), mealTagValue, MealTag.values()[0]))
                        .setComment(valueAt(BloodGlucoseCommentType.values(), commentValue, BloodGlucoseCommentType.values()[0]))
                        .setEventTags(commentByte)
                        .setCorrupted(corruptValue != IntegrityStatus.NOT_CORRUPT)
                        .setDeviceError(MeterErrorType.NO_ERROR)
                        .setAnchor(anchor)
                        .setBatteryLevel(batteryLevel)
                        .build());
            }

            start = start + 14;
        }

        return bgRecords;
    }

    /**
     * Index lookup that returns the fallback instead of throwing for negative or too-large codes.
     */
    private static <E> E valueAt(E[] values, int index, E fallback) {
        return index >= 0 && index < values.length ? values[index] : fallback;
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.READ_BULK_GLUCOSE_RECORD;
    }

}
