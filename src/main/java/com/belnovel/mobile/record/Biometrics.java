/*
 * Carries one biometrics measurement on top of the fields Record shares with every record type.
 * Gson maps each BigDecimal field to the JSON name in its SerializedName tag. Both constructors go
 * through Record's typed constructor, so recordType is always Biometrics here. The getters and
 * setters only read and write the public fields, with no range check, rounding or unit conversion.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/** Blood pressure, heart rate, SpO2 and temperature values of one measurement. */
public class Biometrics extends Record {
    /**
     * Every value starts null and stays null until set, so readers must allow for any measurement
     * being absent. Values keep the exact scale they were given.
     */
    @SerializedName("systolic") public BigDecimal systolic;
    @SerializedName("diastolic") public BigDecimal diastolic;
    @SerializedName("mean_arterial_pressure") public BigDecimal meanArterialPressure;
    @SerializedName("resting_heartrate") public BigDecimal restingHeartrate;
    @SerializedName("max_heartrate") public BigDecimal maxHeartRate;
    @SerializedName("min_heartrate") public BigDecimal minHeartRate;
    @SerializedName("median_heartrate") public BigDecimal medianHeartRate;
    @SerializedName("spo2") public BigDecimal spo2;
    @SerializedName("temperature") public BigDecimal temperature;

    /**
     * Gives Gson and other callers a no-arg constructor. With no peripheral, peripheralID and
     * sourcePeripheral stay null.
     */
    public Biometrics() {
        this(null);
    }

    /**
     * Copies the peripheral's id and name when one is given.
     */
    public Biometrics(Peripheral peripheral) {
        super(RecordType.Biometrics, peripheral);
    }

    public BigDecimal getSystolic() { return systolic; }

    public void setSystolic(BigDecimal systolic) { this.systolic = systolic; }

    public BigDecimal getDiastolic() { return diastolic; }

    public void setDiastolic(BigDecimal diastolic) { this.diastolic = diastolic; }

    public BigDecimal getMeanArterialPressure() { return meanArterialPressure; }

    public void setMeanArterialPressure(BigDecimal meanArterialPressure) { this.meanArterialPressure = meanArterialPressure; }

    public BigDecimal getRestingHeartrate() { return restingHeartrate; }

    public void setRestingHeartrate(BigDecimal restingHeartrate) { this.restingHeartrate = restingHeartrate; }

    public BigDecimal getMaxHeartRate() { return maxHeartRate; }

    public void setMaxHeartRate(BigDecimal maxHeartRate) { this.maxHeartRate = maxHeartRate; }

    public BigDecimal getMinHeartRate() { return minHeartRate; }

    public void setMinHeartRate(BigDecimal minHeartRate) { this.minHeartRate = minHeartRate; }

    public BigDecimal getMedianHeartRate() { return medianHeartRate; }

    public void setMedianHeartRate(BigDecimal medianHeartRate) { this.medianHeartRate = medianHeartRate; }

    public BigDecimal getSpo2() { return spo2; }

    public void setSpo2(BigDecimal spo2) { this.spo2 = spo2; }

    public BigDecimal getTemperature() { return temperature; }

    public void setTemperature(BigDecimal temperature) { this.temperature = temperature; }
}
