/*
 * Has no default methods, so an implementer must handle all four events. onScanComplete hands over
 * the list of found meters and an error together in one call, unlike the per-meter onDeviceFound.
 */
package com.fenvevik.devicesync.listener;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.model.OneTouchDevice;

import java.util.List;

/**
 * Told of the device manager's state, of meters found by a scan, of paired meters connecting and
 * of the end of a scan.
 */
public interface OneTouchDeviceManagerListener {

    void onStateChanged(OneTouchDeviceManagerState state);

    void onDeviceFound(OneTouchDevice device);

    void onDeviceConnected(OneTouchDevice device);

    void onScanComplete(List<OneTouchDevice> devices, OneTouchError error);
}
