/*
 * Describes one glucose meter by name, manufacturer, model, serial, identifier, type and raw scan
 * data, and can travel both as a Parcel and as JSON through Jackson. Equality and ordering depend
 * on the serial number alone. operations() lazily attaches a OneTouchOperation, which is kept out
 * of both the JSON and the Parcel.
 */
package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;

/**
 * A OneTouch POJO containing data about the device.
 */
// Parcelable's getStability() is not part of the stored device.
@JsonIgnoreProperties({"stability"})
public final class OneTouchDevice implements Parcelable, Comparable<OneTouchDevice> {

    public static final Creator<OneTouchDevice> CREATOR =
            new Creator<OneTouchDevice>() {
                public OneTouchDevice createFromParcel(Parcel source) {
                    return new OneTouchDevice(source);
                }

                public OneTouchDevice[] newArray(int size) {
                    return new OneTouchDevice[size];
                }
            };

    // Jackson reads and writes these fields under the annotated names, while the matching getters
    // carry JsonIgnore so no value is emitted a second time under a getter-derived name.
    @JsonProperty("deviceName")
    public String mDeviceName;
    @JsonProperty("manufacturer")
    public String mManufacturer;
    @JsonProperty("model")
    public String mModelNumber;
    @JsonProperty("serialNumber")
    public String mSerialNumber;
    @JsonProperty("identifier")
    public String mIdentifier;
    @JsonProperty("deviceType")
    public OneTouchDeviceType mOneTouchDeviceType;
    public byte[] mScanData;
    @JsonIgnore
    public OneTouchOperation mOneTouchOperation;

    // No-argument constructor that lets Jackson create an instance and then fill the annotated
    // fields.
    public OneTouchDevice() {

    }

    public OneTouchDevice(String deviceName, String manufacturer, String modelNumber, String serialNumber,
                          String identifier, OneTouchDeviceType deviceType, byte[] scanData) {
        mDeviceName = deviceName;
        mManufacturer = manufacturer;
        mModelNumber = modelNumber;
        mSerialNumber = serialNumber;
        mIdentifier = identifier;
        mOneTouchDeviceType = deviceType;
        mScanData = scanData;
    }

    public OneTouchDevice(Parcel source) {
        mDeviceName = source.readString();
        mManufacturer = source.readString();
        mModelNumber = source.readString();
        mSerialNumber = source.readString();
        mIdentifier = source.readString();
        mOneTouchDeviceType = OneTouchDeviceType.values()[source.readInt()];
        // Scan data is not written to the parcel, so a copy rebuilt from one always holds an empty
        // array instead of the original bytes; the cached operation is not carried over either.
        mScanData = new byte[0];
    }


    @Override
    public int compareTo(@NonNull OneTouchDevice another) {
        // Compares the other serial to this one, reversing natural order so that sorting lists
        // devices by descending serial number, e.g. "B2" before "A1". Both serials must be
        // non-null.
        return another.getSerialNumber().compareTo(this.getSerialNumber());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Override the normal equals method for the device.
     *
     * @param object Compare this object to this device.
     *
     * @return true If objects are equals.
     */
    @Override
    public boolean equals(Object object) {

        // Any object that is not a OneTouchDevice, including null, is unequal; otherwise only
        // serial numbers are compared, so two devices with the same serial but different names are
        // equal.
        if (object instanceof OneTouchDevice == false) {
            return false;
        }
        return ((OneTouchDevice)object).getSerialNumber().equals(getSerialNumber());
    }

    /**
     * @return The unique identifier.
     */
    @JsonIgnore
    public String getIdentifier() {
        return mIdentifier;
    }

    @JsonIgnore
    public String getManufacturer() {
        return mManufacturer;
    }

    @JsonIgnore
    public String getModelNumber() {
        return mModelNumber;
    }

    @JsonIgnore
    public String getName() {
        return mDeviceName;
    }

    @JsonIgnore
    public byte[] getScanData() {
        return mScanData;
    }

    @JsonIgnore
    public String getSerialNumber() {
        return mSerialNumber;
    }

    @JsonIgnore
    public OneTouchDeviceType getType() {
        return mOneTouchDeviceType;
    }

    public OneTouchOperation operations() {

        // The operation object is created on the first call and reused afterwards, so every caller
        // of this device shares one instance.
        if (mOneTouchOperation == null) {
            mOneTouchOperation = new OneTouchOperation(this);
        }

        return mOneTouchOperation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceName);
        dest.writeString(mManufacturer);
        dest.writeString(mModelNumber);
        dest.writeString(mSerialNumber);
        dest.writeString(mIdentifier);
        dest.writeInt(mOneTouchDeviceType.ordinal());
    }
}
