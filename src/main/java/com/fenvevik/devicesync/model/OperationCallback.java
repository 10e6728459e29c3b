/*
 * Wraps a caller's CompletionListener. After passing each result on, it sends an analytics upload
 * through the BloodGlucoseSyncManager singleton for this context. The listener is always called
 * first, so an exception thrown by the listener skips the upload. Finished and partial results
 * reach the listener only, with no analytics.
 */
package com.fenvevik.devicesync.model;

import android.content.Context;

import com.fenvevik.devicesync.analytics.BloodGlucoseSyncManager;
import com.fenvevik.devicesync.analytics2.EventProperty;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.util.EnumLabels;

/**
 * Hands the result of a device operation on to the caller's listener, and records the results and errors
 * for analytics.
 */
public class OperationCallback<T> {

    public final CompletionListener<T> listener;
    public final Context context;

    public OperationCallback(CompletionListener<T> listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void onOperationFinished(OneTouchDevice device) {
        listener.onSuccess(device);
    }

    public void onSuccess(OneTouchDevice device, T value) {
        // Chooses the upload by the value's runtime type. A null value, or a value of any other
        // type, goes to the listener without an upload.
        listener.onSuccess(device, value);
        if (value instanceof BloodGlucoseRecordResponse) {
            BloodGlucoseSyncManager.getInstance(context).uploadRecords(((BloodGlucoseRecordResponse) value).getBloodGlucoseRecords(), EventProperty.BG_RECORD_INFO);
        } else if (value instanceof OneTouchDeviceInfo) {
            BloodGlucoseSyncManager.getInstance(context).uploadTargetRanges(((OneTouchDeviceInfo) value).getBloodGlucoseTargets(), EventProperty.TARGET_RANGES);
        } else if (value instanceof Integer) {
            // Uploads an Integer value as a single target range.
            BloodGlucoseSyncManager.getInstance(context).uploadTargetRange((Integer) value);
        }
    }

    public void onPartialSuccess(OneTouchError error, OneTouchDevice device, T value) {
        listener.onFailButRetrievedSomeRecords(error, device, value);
    }

    public void onError(OneTouchError error) {
        listener.onFailure(error);
        // EnumLabels converts the error to its label before the upload.
        BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.ERROR, EnumLabels.getErrorLabel(error));
    }
}
