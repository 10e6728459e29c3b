/*
 * Base for device operations. Each task binds a device, a completion listener typed by its result,
 * and a context, and it reports its kind through getType. It also carries a mutable state that
 * starts as IDLE and is changed from outside through setState.
 */
package com.fenvevik.devicesync.task;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;

import java.lang.ref.WeakReference;

/**
 * Abstract task.
 *
 */
public abstract class Task<T> {

    /**
     * Held weakly so that a queued task does not keep a context alive; getContext returns null
     * once the context has been collected.
     */
    public final WeakReference<Context> contextRef;
    public final OneTouchDevice device;
    public final CompletionListener<T> listener;
    /**
     * Not final: callers switch it between IDLE and IN_PROGRESS.
     */
    public TaskState state = TaskState.IDLE;

    public Task(final Context context,
                final OneTouchDevice device,
                final CompletionListener<T> listener) {
        this.contextRef = new WeakReference<>(context);
        this.device = device;
        this.listener = listener;
    }

    public CompletionListener<T> getListener() {
        return listener;
    }

    @NonNull
    public abstract TaskType getType();

    public void setState(@NonNull final TaskState state) {
        this.state = state;
    }

    @Nullable
    public Context getContext() {
        // Callers must handle a null result here, as the annotation warns.
        return contextRef.get();
    }

    public OneTouchDevice getDevice() {
        return device;
    }

    public TaskState getState() {
        return state;
    }
}
