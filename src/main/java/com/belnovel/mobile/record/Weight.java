/*
 * Holds a weight reading on top of the shared Record fields, with recordType always Weight. The
 * weight is either stored as given or converted to kilograms through Unit.Weight. Height and BMI
 * are stored as given and are not checked against the weight.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/** A weight in kilograms, with height and BMI when the scale gives them. */
public class Weight extends Record {
    @SerializedName("weight") public BigDecimal weight;
    @SerializedName("height") public BigDecimal height;
    @SerializedName("bmi") public BigDecimal bmi;

    public Weight() {
        this(null);
    }

    public Weight(Peripheral peripheral) {
        super(RecordType.Weight, peripheral);
    }

    public BigDecimal getWeight() { return weight; }

    public void setWeight(BigDecimal weight) { this.weight = weight; }

    public void setWeightWithUnit(BigDecimal weight, Unit.Weight unit) {
        // Converts from the given unit to kilograms; for example, 10 Pounds becomes 10 ×
        // 0.45359237 / 1 = 4.53592370.
        this.weight = unit.convert(weight, Unit.Weight.Kilograms);
    }

    public BigDecimal getHeight() { return height; }

    public void setHeight(BigDecimal height) { this.height = height; }

    public BigDecimal getBmi() { return bmi; }

    public void setBmi(BigDecimal bmi) { this.bmi = bmi; }
}
