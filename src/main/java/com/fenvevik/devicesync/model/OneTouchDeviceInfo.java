/*
 * Parcelable snapshot of a meter's settings: software version, clock, unit of measure, stored
 * record count and a map of glucose target values by target type. writeToParcel writes the scalar
 * fields, then the map size, then each key ordinal with its value. The Parcel constructor reads
 * them back in that same order.
 */
package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;

import java.util.HashMap;
import java.util.Map;

public final class OneTouchDeviceInfo implements Parcelable {

	public static final Creator<OneTouchDeviceInfo> CREATOR =
			new Creator<OneTouchDeviceInfo>() {
				public OneTouchDeviceInfo createFromParcel(Parcel source) {
					return new OneTouchDeviceInfo(source);
				}

				public OneTouchDeviceInfo[] newArray(int size) {
					return new OneTouchDeviceInfo[size];
				}
			};

	public final String mSoftwareVersion;
	public final long mClock;
	public final UnitOfMeasure mUnitOfMeasure;
	public final int mBloodGlucoseRecordCount;
	/**
	 * getBloodGlucoseTargets returns this map itself, so callers that change it change this
	 * object.
	 */
	public HashMap<BloodGlucoseTargetType, Integer> mBloodGlucoseTargetTypeHashMap = new HashMap<>();

	public OneTouchDeviceInfo(Parcel parcel) {
		mSoftwareVersion = parcel.readString();
        mClock = parcel.readLong();
        mUnitOfMeasure = UnitOfMeasure.values()[parcel.readInt()];
        mBloodGlucoseRecordCount = parcel.readInt();

		// The size written first tells the loop how many key/value pairs follow; with two targets
		// the parcel holds 2 and then four ints.
		int hashMapSize = parcel.readInt();
		mBloodGlucoseTargetTypeHashMap = new HashMap<>();
		for (int i = 0; i < hashMapSize; i++) {
			// Target types come back by ordinal, so the enum's constant order must match between
			// writer and reader.
			BloodGlucoseTargetType key = BloodGlucoseTargetType.values()[parcel.readInt()];
			Integer value = parcel.readInt();
			mBloodGlucoseTargetTypeHashMap.put(key, value);
		}
    }

	public OneTouchDeviceInfo(String softwareVersion, long clock, UnitOfMeasure unitOfMeasure, HashMap<BloodGlucoseTargetType,
			Integer> bloodGlucoseTargetTypeHashMap, int bloodGlucoseRecordCount) {

		mSoftwareVersion = softwareVersion;
		mClock = clock;
		mUnitOfMeasure = unitOfMeasure;
		mBloodGlucoseRecordCount = bloodGlucoseRecordCount;
		mBloodGlucoseTargetTypeHashMap = bloodGlucoseTargetTypeHashMap;
	}

	@Override
    public int describeContents() {
        return 0;
    }

	public int getBloodGlucoseRecordCount() {
		return mBloodGlucoseRecordCount;
	}


	public HashMap<BloodGlucoseTargetType, Integer> getBloodGlucoseTargets() {
		return mBloodGlucoseTargetTypeHashMap;
	}

	public long getClock() {
		return mClock;
	}


	public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

	public UnitOfMeasure getUnitOfMeasure() {
        return mUnitOfMeasure;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mSoftwareVersion);
        dest.writeLong(mClock);
        dest.writeInt(mUnitOfMeasure.ordinal());

        dest.writeInt(mBloodGlucoseRecordCount);

        dest.writeInt(mBloodGlucoseTargetTypeHashMap.size());

		// HashMap iteration order is unspecified, but the reader puts each pair back into a map,
		// so the order does not matter.
		for (Map.Entry<BloodGlucoseTargetType, Integer> entry : mBloodGlucoseTargetTypeHashMap.entrySet()) {
			dest.writeInt(entry.getKey().ordinal());
			dest.writeInt(entry.getValue());
		}
	}
}
