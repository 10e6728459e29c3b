/*
 * Holds one glucose reading and three enum tags on top of the shared Record fields, with
 * recordType always Diabetes. Glucose enters in one of two ways: as a raw value through
 * setBloodGlucose, or as a concentration that setBloodGlucoseWithUnit converts to mg/dL.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** A blood glucose reading in mg/dL with its meal relationship, event and range. */
public class Diabetes extends Record {
    /**
     * Gson reads and writes these by constant name, so renaming a constant changes the JSON.
     */
    public enum Event { NONE, EXERCISE, MEDICATION }

    public enum MealRelationship { NONE, BEFORE, AFTER, FASTING, RANDOM }

    public enum OutOfRange { IN_RANGE, HIGH, LOW }

    @SerializedName("blood_glucose") public BigDecimal bloodGlucose;
    @SerializedName("meal_relationship") public MealRelationship mealRelationship;
    @SerializedName("event") public Event event;
    @SerializedName("out_of_range") public OutOfRange outOfRange;

    public Diabetes() {
        this(null);
    }

    public Diabetes(Peripheral peripheral) {
        super(RecordType.Diabetes, peripheral);
    }

    public BigDecimal getBloodGlucose() { return bloodGlucose; }

    public void setBloodGlucose(BigDecimal bloodGlucose) { this.bloodGlucose = bloodGlucose; }

    /** Converts a concentration in the given unit to mg/dL, to the nearest whole number. */
    public void setBloodGlucoseWithUnit(BigDecimal concentration, Unit.Glucose unit) {
        // Multiplies by the unit's factor, then rounds to scale 0 with halves going up. For
        // example, 0.0055 in MOLL gives 0.0055 × 18018.2 = 99.10010, which is stored as 99. A null
        // concentration throws NullPointerException.
        this.bloodGlucose = concentration.multiply(unit.toMgPerDl).setScale(0, RoundingMode.HALF_UP);
    }

    public MealRelationship getMealRelationship() { return mealRelationship; }

    public void setMealRelationship(MealRelationship mealRelationship) { this.mealRelationship = mealRelationship; }

    public Event getEvent() { return event; }

    public void setEvent(Event event) { this.event = event; }

    public OutOfRange getOutOfRange() { return outOfRange; }

    public void setOutOfRange(OutOfRange outOfRange) { this.outOfRange = outOfRange; }
}
