package com.belnovel.mobile.fenvevik;

import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.model.OneTouchDevice;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Discoveries arrive one by one through onDeviceDiscovered; onScanComplete then reports the full
 * list and any error, either of which may be null.
 */
public interface FenvevikScanningListener {

    /**
     * Called when a device has been discovered during a scan
     *
     * @param device OneTouchDevice Scanned Device
     * 
     */
    void onDeviceDiscovered(@NotNull OneTouchDevice device);

    /**
     * Called when the scan has finished
     *
     * @param devicesInfo List containing scanned devices
     * @param error the error that occurred during the scan, if any
     */
    void onScanComplete(@Nullable List<OneTouchDevice> devicesInfo, @Nullable OneTouchError error);
}
