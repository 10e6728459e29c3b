/*
 * Per-device front end for glucose meter requests. Each method passes its held device, the context
 * and its arguments to the shared OneTouchDeviceManager instance and returns at once, and the
 * outcome arrives later through the given CompletionListener. getInstance creates the manager on
 * first use, so the first context passed fixes which manager all operations share.
 */
package com.fenvevik.devicesync.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;

/**
 * Public interface for the OneTouch operations.
 */
public class OneTouchBaseOperation {

    /**
     * The device every request is made for; set by the constructor and passed to every manager
     * call.
     */
    public OneTouchDevice mOneTouchDevice;

    public OneTouchBaseOperation(OneTouchDevice oneTouchDevice) {
        mOneTouchDevice = oneTouchDevice;
    }

    /**
     * JsonIgnore tells Jackson to leave these request methods out of the object's JSON handling.
     */
    @JsonIgnore
    public void getBloodGlucoseRecords(@NonNull Context context, @Nullable Integer anchor, @Nullable
            BloodGlucoseTestType testType, @NonNull CompletionListener<BloodGlucoseRecordResponse>
            completionListener) {
        // A null anchor or test type is forwarded as is, and the manager decides what it means.
        OneTouchDeviceManager.getInstance(context).onGlucoseRecordsRequested(mOneTouchDevice, context, anchor,
                testType, completionListener);
    }

    @JsonIgnore
    public void getDeviceInfo(@NonNull Context context, @NonNull CompletionListener<OneTouchDeviceInfo>
            completionListener) {
        OneTouchDeviceManager.getInstance(context).onDeviceInfoRequested(mOneTouchDevice, context,
                completionListener);
    }

    @JsonIgnore
    public void setBloodGlucoseTarget(@NonNull Context context, @NonNull BloodGlucoseTargetType targetType, @NonNull
            Integer integer, @NonNull CompletionListener<Integer> completionListener) {
        OneTouchDeviceManager.getInstance(context).onWriteTargetRangeRequested(mOneTouchDevice, context, targetType,
                integer, completionListener);
    }

    @JsonIgnore
    public void setClock(@NonNull Context context, @NonNull Long timeInMillis, @NonNull CompletionListener<Void>
            completionListener) {
        OneTouchDeviceManager.getInstance(context).onWriteClockRequested(mOneTouchDevice, context, timeInMillis,
                completionListener);
    }

}
