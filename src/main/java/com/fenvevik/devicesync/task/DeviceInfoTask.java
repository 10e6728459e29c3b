/*
 * Task with no parameters of its own; it passes context, device and listener to Task and expects a
 * OneTouchDeviceInfo as its result.
 */
package com.fenvevik.devicesync.task;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceInfo;

/**
 * Device Info reading task.
 *
 */
public final class DeviceInfoTask extends Task<OneTouchDeviceInfo> {

    public DeviceInfoTask(final Context context,
                          final OneTouchDevice device,
                          final CompletionListener<OneTouchDeviceInfo> listener) {
        super(context, device, listener);
    }

    /**
     * No extra fields are needed, because the type alone names the data to read.
     */
    @Override
    @NonNull
    public TaskType getType() {
        return TaskType.READING_INFO;
    }
}
