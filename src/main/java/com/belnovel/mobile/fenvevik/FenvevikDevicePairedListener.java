/*
 * Single-method callback, registered through BelnovelFenveVik.addDevicePairedListener, that
 * receives the paired OneTouchDevice.
 */
package com.belnovel.mobile.fenvevik;

import com.fenvevik.devicesync.model.OneTouchDevice;

public interface FenvevikDevicePairedListener {
    void onDevicePaired(OneTouchDevice oneTouchDevice);
}
