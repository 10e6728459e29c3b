/*
 * Task that writes a clock value to a device. It completes with no result, so its listener is
 * typed Void; the time travels as a boxed Long, and the task is tagged WRITING_CLOCK.
 */
package com.fenvevik.devicesync.task;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * Clock writing task.
 *
 */
public final class ClockWriteTask extends Task<Void> {

    /**
     * Stored exactly as passed in; its unit and epoch are not set here.
     */
    public final Long clockTime;

    public ClockWriteTask(final Context context,
                          final OneTouchDevice device,
                          final CompletionListener<Void> listener,
                          final Long clockTime) {
        super(context, device, listener);
        this.clockTime = clockTime;
    }

    @Override
    @NonNull
    public TaskType getType() {
        return TaskType.WRITING_CLOCK;
    }

    public Long getClockTime() {
        return clockTime;
    }
}
