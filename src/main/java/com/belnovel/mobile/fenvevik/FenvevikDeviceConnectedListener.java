/*
 * Single-method callback, registered through BelnovelFenveVik.addDeviceConnectedListener, that
 * receives the connected OneTouchDevice.
 */
package com.belnovel.mobile.fenvevik;

import com.fenvevik.devicesync.model.OneTouchDevice;

public interface FenvevikDeviceConnectedListener {
    void onDeviceConnected(OneTouchDevice oneTouchDevice);
}
