package com.belnovel.mobile.ble;

import java.util.Comparator;

/**
 * Sorts readings by descending sequence number, newest first.
 */
public class BLEStandard$Glucose$GlucoseReadingComparator implements Comparator<BLEStandard$Glucose$GlucoseReading> {
    public BLEStandard$Glucose$GlucoseReadingComparator() {
    }

    @Override
    public int compare(BLEStandard$Glucose$GlucoseReading left, BLEStandard$Glucose$GlucoseReading right) {
        return right.compareTo(left);
    }
}
