package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Diabetes;

/**
 * Pairs a glucose measurement with its optional context; ordering uses the measurement's sequence
 * number.
 */
public class BLEStandard$Glucose$GlucoseReading implements Comparable<BLEStandard$Glucose$GlucoseReading> {
    public final int sequenceNumber;
    public BLEStandard$Glucose$Measurement measurement;
    public BLEStandard$Glucose$MeasurementContext context;

    public BLEStandard$Glucose$GlucoseReading(BLEStandard$Glucose$Measurement measurement, BLEStandard$Glucose$MeasurementContext context) {
        this.measurement = measurement;
        this.sequenceNumber = measurement.sequenceNumber;
        this.context = context;
    }

    /**
     * A context only counts when its sequence number matches, so a stale context from another
     * reading makes the pair invalid.
     */
    public boolean isValid() {
        if(measurement == null) return false;

        return (measurement.skipContext || (this.context != null && this.measurement.sequenceNumber == this.context.sequenceNumber));
    }

    public Diabetes toRecord(BluetoothPeripheral device) {
        Diabetes diabetes = new Diabetes(device);
        diabetes.setBloodGlucoseWithUnit(this.measurement.glucose, this.measurement.unit);
        diabetes.setTimestamp(this.measurement.date);

        // NONE and IN_RANGE are defaults and are not written, leaving the record's own defaults.
        if(!this.measurement.skipContext && this.context != null) {
            if(this.context.event != Diabetes.Event.NONE)
                diabetes.setEvent(this.context.event);
            if(this.context.mealRelationship != Diabetes.MealRelationship.NONE)
                diabetes.setMealRelationship(this.context.mealRelationship);
        }
        if(this.measurement.outOfRange != Diabetes.OutOfRange.IN_RANGE)
            diabetes.setOutOfRange(this.measurement.outOfRange);

        return diabetes;
    }

    @Override
    public int compareTo(BLEStandard$Glucose$GlucoseReading another) {
        // Sequence numbers are at most 16 bits, so the subtraction cannot overflow.
        return this.sequenceNumber - another.sequenceNumber;
    }
}
