/*
 * Parcelable pair of a blood glucose record list and the anchor of the last record. The list is
 * written with writeTypedList and read back with createTypedArrayList using
 * BloodGlucoseRecord.CREATOR, followed by the anchor int, so both sides must keep that order.
 */
package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Collection Object for storing Blood Glucose Records.
 */
public final class BloodGlucoseRecordResponse implements Parcelable {

	public static final Creator<BloodGlucoseRecordResponse> CREATOR =
			new Creator<BloodGlucoseRecordResponse>() {
				public BloodGlucoseRecordResponse createFromParcel(Parcel source) {
					return new BloodGlucoseRecordResponse(source);
				}

				public BloodGlucoseRecordResponse[] newArray(int size) {
					return new BloodGlucoseRecordResponse[size];
				}
			};

	public final List<BloodGlucoseRecord> mBloodGlucoseRecords;
	public final int mLastAnchor;

	public BloodGlucoseRecordResponse(Parcel parcel) {
		// Each element is rebuilt by BloodGlucoseRecord.CREATOR, which calls that class's Parcel
		// constructor.
		mBloodGlucoseRecords = parcel.createTypedArrayList(BloodGlucoseRecord.CREATOR);
		mLastAnchor = parcel.readInt();
	}

	/**
	 * Create a BloodGlucoseRecordResponse
	 *
	 * @param bloodGlucoseRecords The records contained.
	 * @param lastAnchor          The anchor of the last record.
	 */
	public BloodGlucoseRecordResponse(List<BloodGlucoseRecord> bloodGlucoseRecords, int lastAnchor) {
		// The given list is kept by reference, so later changes to it show through
		// getBloodGlucoseRecords.
		mBloodGlucoseRecords = bloodGlucoseRecords;
		mLastAnchor = lastAnchor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public List<BloodGlucoseRecord> getBloodGlucoseRecords() {
		return mBloodGlucoseRecords;
	}

	public int getLastAnchor() {
		return mLastAnchor;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(mBloodGlucoseRecords);
		dest.writeInt(mLastAnchor);
	}

}
