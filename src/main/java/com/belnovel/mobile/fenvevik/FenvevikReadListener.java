package com.belnovel.mobile.fenvevik;

import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.belnovel.mobile.record.Diabetes;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A finished read may report both data and an error, since results and OneTouchErrorProblem are
 * each nullable; check both rather than assuming one excludes the other.
 */
public interface FenvevikReadListener {
    /**
     * Called when a read of the device has finished
     *
     * @param OneTouchDevice The device that was read
     * @param results The (possibly null) data returned from the device
     * @param OneTouchErrorProblem (see OneTouchError) Was there a problem during the read?
     */
    void onResults(@NotNull OneTouchDevice OneTouchDevice, @Nullable List<Diabetes> results, @Nullable OneTouchError OneTouchErrorProblem);

}
