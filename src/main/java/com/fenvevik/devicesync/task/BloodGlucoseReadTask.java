/*
 * Task that asks for one glucose record, chosen by index and test type, and delivers a
 * BloodGlucoseRecordResponse to its listener. Both parameters are fixed at construction and
 * exposed through getters for whatever runs the task by its READING_BLOOD_GLUCOSE type.
 */
package com.fenvevik.devicesync.task;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse;
import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * Glucose reading task.
 *
 */
public final class BloodGlucoseReadTask extends Task<BloodGlucoseRecordResponse> {

    /**
     * Boxed and unchecked: the constructor stores null as readily as a number.
     */
    public final Integer recordIndex;
    public final BloodGlucoseTestType testType;

    public BloodGlucoseReadTask(final Context context,
                                final OneTouchDevice device,
                                final CompletionListener<BloodGlucoseRecordResponse> listener,
                                final Integer recordIndex,
                                final BloodGlucoseTestType testType) {
        // The base constructor wraps the context weakly and stores the device and listener before
        // this task's own fields are set.
        super(context, device, listener);
        this.recordIndex = recordIndex;
        this.testType = testType;
    }

    @Override
    @NonNull
    public TaskType getType() {
        // Fixed tag for the kind of work; it does not depend on the record index or the test type.
        return TaskType.READING_BLOOD_GLUCOSE;
    }

    public Integer getRecordIndex() {
        return recordIndex;
    }

    public BloodGlucoseTestType getTestType() {
        return testType;
    }
}
