/*
 * Device manager that keeps one shared instance in a static field, created lazily by either
 * getInstance overload. Whichever overload runs first decides the constructor. Later calls return
 * that instance and ignore their context and simulator flag.
 */
package com.fenvevik.devicesync.model;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.fenvevik.devicesync.listener.DeviceOperationCallback;
import com.fenvevik.devicesync.task.Task;

/**
 * Extends the base device manager
 */
public class OneTouchDeviceManager extends OneTouchBaseDeviceManager {

    /**
     * Public and non-final, so code such as tests can replace it or set it to null to make
     * getInstance build a new manager.
     */
    public static OneTouchDeviceManager sSingleton;

    public static OneTouchDeviceManager getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new OneTouchDeviceManager(context);
        }
        return sSingleton;
    }

    @VisibleForTesting
    public OneTouchDeviceManager(Context context) {
        super(context);
    }

    /**
     * Passes the simulator flag to the base manager's constructor.
     */
    public OneTouchDeviceManager(Context context, boolean enableSimulator) {
        super(context, enableSimulator);
    }

    @VisibleForTesting
    public static OneTouchDeviceManager getInstance(Context context, boolean enableSimulator) {
        if (sSingleton == null) {
            sSingleton = new OneTouchDeviceManager(context, enableSimulator);
        }
        return sSingleton;
    }


    @Override
    public void executeOperation(Task task, Context context, OneTouchDevice device, DeviceOperationCallback
            deviceCommandCallback) {

    }
}
