/*
 * Collects scan results through chained setters and turns them into a OneTouchDevice on build.
 * Fields left unset pass through as null. build can run more than once, and each call makes a new
 * device from the current values.
 */
package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;

/**
 * A fluent builder for a meter found by the scan.
 */
public final class OneTouchDeviceBuilder {

    public String name;
    public OneTouchDeviceType type;
    public String serialNumber;
    public String modelNumber;
    public String address;
    public String manufacturerName;
    public byte[] advertisementData;

    public OneTouchDevice build() {
        // The constructor takes manufacturerName right after name and serialNumber after
        // modelNumber, which differs from the field order. Edits here must follow the
        // constructor's parameter order.
        return new OneTouchDevice(name, manufacturerName, modelNumber, serialNumber, address, type, advertisementData);
    }

    public OneTouchDeviceBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public OneTouchDeviceBuilder setType(OneTouchDeviceType type) {
        this.type = type;
        return this;
    }

    public OneTouchDeviceBuilder setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public OneTouchDeviceBuilder setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public OneTouchDeviceBuilder setAddress(String address) {
        this.address = address;
        return this;
    }

    public OneTouchDeviceBuilder setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
        return this;
    }

    public OneTouchDeviceBuilder setAdvertisementData(byte[] advertisementData) {
        // Stores the caller's array without copying it.
        this.advertisementData = advertisementData;
        return this;
    }
}
