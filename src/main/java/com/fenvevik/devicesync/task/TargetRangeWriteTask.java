/*
 * Task that writes one target-range value of a given BloodGlucoseTargetType to a device, tagged
 * WRITING_TARGET_RANGE; its listener receives an Integer result.
 */
package com.fenvevik.devicesync.task;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * Target range writing task.
 *
 */
public final class TargetRangeWriteTask extends Task<Integer> {

    /**
     * Together with value, this selects which bound is written; neither field is validated, so
     * nulls or out-of-range numbers pass through unchanged.
     */
    public final BloodGlucoseTargetType targetType;
    /**
     * Boxed Integer, stored exactly as given.
     */
    public final Integer value;

    public TargetRangeWriteTask(final Context context,
                                final OneTouchDevice device,
                                final CompletionListener<Integer> listener,
                                final BloodGlucoseTargetType targetType,
                                final Integer value) {
        super(context, device, listener);
        this.targetType = targetType;
        this.value = value;
    }

    @Override
    @NonNull
    public TaskType getType() {
        return TaskType.WRITING_TARGET_RANGE;
    }

    public BloodGlucoseTargetType getTargetType() {
        return targetType;
    }

    public Integer getValue() {
        return value;
    }

}
