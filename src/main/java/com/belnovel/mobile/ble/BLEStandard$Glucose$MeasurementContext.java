package com.belnovel.mobile.ble;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Diabetes;

/**
 * Defaults mean "nothing reported", matching what GlucoseReading.toRecord skips.
 */
public final class BLEStandard$Glucose$MeasurementContext {
    public int sequenceNumber = -1;
    public Diabetes.MealRelationship mealRelationship = Diabetes.MealRelationship.NONE;
    public Diabetes.Event event = Diabetes.Event.NONE;
    public Diabetes.OutOfRange outOfRange = Diabetes.OutOfRange.IN_RANGE;

    public BLEStandard$Glucose$MeasurementContext() { }

    /**
     * sequenceNumber stays -1 if parsing fails early, so it never matches a measurement.
     */
    public static void parse(byte[] data, BLEStandard$Glucose$MeasurementContext measurement) {
        try {
            byte flags = data[0];
            int index = 1;
            // 18 = UINT16
            measurement.sequenceNumber = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 18, index).intValue();
            index += 2;

            // extended flags
            if((flags & 0x80) != 0) index++;

            // carbohydrate id and value
            if((flags & 0x01) != 0) {
                index += 3;
            }

            if((flags & 0x02) != 0) {
                // Unknown meal codes map to NONE rather than failing.
                switch(data[index]) {
                    case 0x01:
                        measurement.mealRelationship = Diabetes.MealRelationship.BEFORE;
                        break;
                    case 0x02:
                        measurement.mealRelationship = Diabetes.MealRelationship.AFTER;
                        break;
                    case 0x03:
                        measurement.mealRelationship = Diabetes.MealRelationship.FASTING;
                        break;
                    case 0x04:
                        measurement.mealRelationship = Diabetes.MealRelationship.RANDOM;
                        break;
                    default:
                        measurement.mealRelationship = Diabetes.MealRelationship.NONE;
                        break;
                }
            }

            if((flags & 0x08) != 0) {
                measurement.event = Diabetes.Event.EXERCISE;
            }

            // When both event bits are set, MEDICATION wins because it is applied last.
            if((flags & 0x10) != 0) {
                measurement.event = Diabetes.Event.MEDICATION;
            }
        } catch(IndexOutOfBoundsException e) {
            BelnovelLog.e(e);
        } catch(NullPointerException e) {
            BelnovelLog.e(e);
        }
    }
}
