/*
 * Mutable, fluent builder that collects blood glucose record fields and turns them into a
 * BloodGlucoseRecord. Each setter stores one value and returns the same builder so calls can be
 * chained. build passes the current values to the record constructor, so it can be called
 * repeatedly to make several records that share fields.
 */
package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.EventTag;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.MeterErrorType;

/**
 * A fluent builder for the blood glucose record.
 */
public final class BloodGlucoseRecordBuilder {

    /**
     * Unless setAnchor or setBatteryLevel is called, build passes Integer.MIN_VALUE for these two
     * fields.
     */
    public int anchor = Integer.MIN_VALUE;
    public int batteryLevel = Integer.MIN_VALUE;
    /**
     * Object fields left unset reach the record as null; the record's writeToParcel calls
     * ordinal() on its enum fields, so those must be set before a built record is parceled.
     */
    public BloodGlucoseCommentType comment = null;
    public boolean corrupted = false;
    public MeterErrorType deviceError = null;
    public long date = 0;
    public MealTag mealTag = null;
    public BloodGlucoseTestType testType = null;
	public BloodGlucoseValue value = null;
	/**
	 * Raw bitmask byte, expanded into tags only when build creates the record.
	 */
	public byte eventTags = 0;

    public BloodGlucoseRecord build() {
        return new BloodGlucoseRecord(value, date, testType, mealTag, comment, batteryLevel, deviceError, corrupted, anchor, eventTags);
    }

	/**
	 * @param eventTags The EventTag bitmask to be parsed with {@link EventTag#fromBitmask(byte)}.
	 */
	public BloodGlucoseRecordBuilder setEventTags(byte eventTags) {
		this.eventTags = eventTags;
		return this;
	}

	public BloodGlucoseRecordBuilder setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    public BloodGlucoseRecordBuilder setDate(long date) {
        this.date = date;
        return this;
    }

    public BloodGlucoseRecordBuilder setComment(BloodGlucoseCommentType comment) {
        this.comment = comment;
        return this;
    }

    public BloodGlucoseRecordBuilder setTestType(BloodGlucoseTestType testType) {
        this.testType = testType;
        return this;
    }

    public BloodGlucoseRecordBuilder setMealTag(MealTag mealTag) {
        this.mealTag = mealTag;
        return this;
    }

    public BloodGlucoseRecordBuilder setDeviceError(MeterErrorType deviceError) {
        this.deviceError = deviceError;
        return this;
    }

    public BloodGlucoseRecordBuilder setValue(BloodGlucoseValue value) {
        this.value = value;
        return this;
    }

    public BloodGlucoseRecordBuilder setCorrupted(boolean corrupted) {
        this.corrupted = corrupted;
        return this;
    }

    public BloodGlucoseRecordBuilder setAnchor(int anchor) {
        this.anchor = anchor;
        return this;
    }
}
