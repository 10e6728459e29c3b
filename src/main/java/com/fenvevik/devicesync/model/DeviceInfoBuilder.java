/*
 * Collects device-info values through chained setters and passes them to the OneTouchDeviceInfo
 * constructor on build. Unset values arrive as their defaults: time and recordCount are 0, unit
 * and softwareRevision are null, and the target map is empty.
 */
package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;

import java.util.HashMap;

/**
 * A fluent builder for the device info.
 */
public final class DeviceInfoBuilder {

    public long time = 0;
    public UnitOfMeasure unitOfMeasure = null;
    public HashMap<BloodGlucoseTargetType, Integer> targetRanges = new HashMap<>();
    public int recordCount = 0;
    public String softwareRevision = null;

    public OneTouchDeviceInfo build() {
        // Each build passes the builder's own targetRanges map, so later setTargetRange calls
        // write into that same map object.
        return new OneTouchDeviceInfo(softwareRevision, time, unitOfMeasure, targetRanges, recordCount);
    }

    public DeviceInfoBuilder setTime(Long time) {
        // Unboxes the Long, so a null time throws NullPointerException.
        this.time = time;
        return this;
    }

    public DeviceInfoBuilder setUnitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
        return this;
    }

    public DeviceInfoBuilder setTargetRange(BloodGlucoseTargetType type, int value) {
        // A second value for the same target type replaces the first.
        targetRanges.put(type, value);
        return this;
    }

    public DeviceInfoBuilder setRecordCount(int recordCount) {
        this.recordCount = recordCount;
        return this;
    }

    public DeviceInfoBuilder setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
        return this;
    }
}
