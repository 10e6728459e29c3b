package com.belnovel.mobile.fenvevik;

import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.model.OneTouchDevice;

import org.jetbrains.annotations.NotNull;

public interface FenvevikPairingListener {
    /**
     * Receives the device that was paired; it is never null.
     */
    void onSuccess(@NotNull OneTouchDevice device);

    /**
     * Called when pairing with the device fails.
     *
     * @param deduced the device that pairing was attempted with
     * @param error the error that occurred
     */
    void onError(@NotNull OneTouchDevice deduced, @NotNull OneTouchError error);
}
