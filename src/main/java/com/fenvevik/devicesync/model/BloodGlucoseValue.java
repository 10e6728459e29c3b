/*
 * Parcelable wrapper around one integer glucose reading, returned unchanged for mg/dL and
 * converted for mmol/L. Its range limits are what BloodGlucoseRecord.getError compares raw values
 * against.
 */
package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevik.devicesync.enumeration.UnitOfMeasure;

/**
 * Class for storing blood glucose value.
 */
public final class BloodGlucoseValue implements Parcelable {

	public static final int MAXIMUM_VALUE = 600;
	public static final int MINIMUM_VALUE = 20;

	public static final Creator<BloodGlucoseValue> CREATOR =
			new Creator<BloodGlucoseValue>() {
				public BloodGlucoseValue createFromParcel(Parcel source) {
					return new BloodGlucoseValue(source);
				}

				public BloodGlucoseValue[] newArray(int size) {
					return new BloodGlucoseValue[size];
				}
			};

	public final int mRawValue;

	public BloodGlucoseValue(Parcel parcel) {
		mRawValue = parcel.readInt();
	}

	public BloodGlucoseValue(int rawValue) {
		mRawValue = rawValue;
	}

	private float getMGDLValue() {
		return mRawValue;
	}

	private float getMMOLValue() {
		// Multiplies by 0.555 and rounds before dividing by 10, keeping one decimal: raw 100 gives
		// 55.5, rounds to 56, and returns 5.6.
		return (float) Math.round(mRawValue * .555f) / 10;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getRawValue() {
		return mRawValue;
	}

	public float getValue(UnitOfMeasure unitOfMeasure) {

		// Any unit other than MMOLL, including MGDL, returns the raw value unchanged.
		switch (unitOfMeasure) {
			case MMOLL:
				return getMMOLValue();
			case MGDL:
			default:
				return getMGDLValue();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRawValue);
	}

}
