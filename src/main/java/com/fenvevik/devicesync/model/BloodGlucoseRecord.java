/*
 * Immutable, parcelable record of one blood glucose reading with its date, tags, battery level,
 * meter error and anchor. Records are made directly, through BloodGlucoseRecordBuilder, or from a
 * Parcel by CREATOR. writeToParcel writes fields in exactly the order the Parcel constructor reads
 * them. getValue and getError combine the stored value with the meter error to report either a
 * reading or a high or low state.
 */
package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.EventTag;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.MeterErrorType;

import java.util.ArrayList;

/**
 * Object for storing a single blood glucose record.
 */
public class BloodGlucoseRecord implements Parcelable {

	public static final Creator<BloodGlucoseRecord> CREATOR =
			new Creator<BloodGlucoseRecord>() {
				public BloodGlucoseRecord createFromParcel(Parcel source) {
					return new BloodGlucoseRecord(source);
				}

				public BloodGlucoseRecord[] newArray(int size) {
					return new BloodGlucoseRecord[size];
				}
			};

	public final int mBatteryLevel;
	public final BloodGlucoseCommentType mComment;
	public final long mDate;
	public final MeterErrorType mDeviceError;
	public final boolean mIsCorrupted;
	public final BloodGlucoseValue mValue;
	public final MealTag mMealTag;
	public final BloodGlucoseTestType mTestType;
	public final int mAnchor;
	public final ArrayList<EventTag> mEventTags;

	/**
	 * Reads fields in the same order writeToParcel writes them, so changing one side without the
	 * other shifts every later field. Enums come back by ordinal index, so reordering an enum's
	 * constants changes what stored parcels decode to, and an out-of-range ordinal throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public BloodGlucoseRecord(Parcel parcel) {
		mValue = parcel.readParcelable(BloodGlucoseValue.class.getClassLoader());
		mDate = parcel.readLong();
		mTestType = BloodGlucoseTestType.values()[parcel.readInt()];
		mMealTag = MealTag.values()[parcel.readInt()];
		mComment = BloodGlucoseCommentType.values()[parcel.readInt()];
		mBatteryLevel = parcel.readInt();
		mDeviceError = MeterErrorType.values()[parcel.readInt()];
		mIsCorrupted = parcel.readByte() != 0;
		mAnchor = parcel.readInt();
		// Event tags travel as a single byte bitmask and are expanded into a list here.
		mEventTags = EventTag.fromBitmask(parcel.readByte());
	}

	public BloodGlucoseRecord(BloodGlucoseValue bloodGlucoseValue, long date, BloodGlucoseTestType testType, MealTag
			mealTag, BloodGlucoseCommentType comment, int batteryLevel, MeterErrorType errorType, boolean
			isCorrupted, int anchor, byte eventTags) {

		mValue = bloodGlucoseValue;
		mDate = date;
		mTestType = testType;
		mMealTag = mealTag;
		mComment = comment;
		mBatteryLevel = batteryLevel;
		mDeviceError = errorType;
		mIsCorrupted = isCorrupted;
		mAnchor = anchor;
		mEventTags = EventTag.fromBitmask(eventTags);

	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getAnchor() {
		return mAnchor;
	}

	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	public BloodGlucoseCommentType getComment() {
		return mComment;
	}

	public long getDate() {
		return mDate;
	}

	/**
	 * Returns an error type, if there is one in the record.
	 *
	 * @return The error type or no error.
	 */
	@NonNull
	public BloodGlucoseRecordError getError() {

		// Meter-reported high and low errors take precedence, and only without them is the numeric
		// value checked against the range. For example, with no meter error a value of 15 gives
		// LOW_GLUCOSE, 650 gives HIGH_GLUCOSE and 100 gives NO_ERROR.
		if (mDeviceError == MeterErrorType.HIGH_GLUCOSE) {
			return BloodGlucoseRecordError.HIGH_GLUCOSE;
		} else if (mDeviceError == MeterErrorType.LOW_GLUCOSE) {
			return BloodGlucoseRecordError.LOW_GLUCOSE;
		} else if (getValue() > -1) {
			if (getValue() < BloodGlucoseValue.MINIMUM_VALUE) {
				return BloodGlucoseRecordError.LOW_GLUCOSE;
			} else if (getValue() > BloodGlucoseValue.MAXIMUM_VALUE) {
				return BloodGlucoseRecordError.HIGH_GLUCOSE;
			}
		}

		return BloodGlucoseRecordError.NO_ERROR;
	}

	/**
	 * @return the {@link EventTag}s for this {@link BloodGlucoseRecord}.
	 */
	public ArrayList<EventTag> getEventTags() {
		return mEventTags;
	}

	/**
	 * @return The event tags of this record as a string.
	 */
	public String getEventTagsAsString() {
		return EventTag.tagsToString(mEventTags);
	}

	public MealTag getMealTag() {
		return mMealTag;
	}

	public BloodGlucoseTestType getTestType() {
		return mTestType;
	}

	/**
	 * @return The raw value, or -1 if the record holds a device error.
	 */
	@Nullable
	public int getValue() {

		// A null meter error is treated as no error and falls through to the raw value.
		if (mDeviceError != null && mDeviceError.isError()) {
			return -1;
		}

		return mValue.getRawValue();
	}

	/**
	 * @return whether this record is corrupted.
	 */
	@VisibleForTesting
	public boolean isCorrupted() {
		return mIsCorrupted;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mValue, flags);
		dest.writeLong(mDate);
		dest.writeInt(mTestType.ordinal());
		dest.writeInt(mMealTag.ordinal());
		dest.writeInt(mComment.ordinal());
		dest.writeInt(mBatteryLevel);
		// ordinal() is called on each enum field here, so those fields must be non-null before a
		// record is parceled.
		dest.writeInt(mDeviceError.ordinal());
		dest.writeByte((byte)(mIsCorrupted ? 1 : 0));
		dest.writeInt(mAnchor);
		dest.writeByte(EventTag.toBitmask(mEventTags));
	}

}
