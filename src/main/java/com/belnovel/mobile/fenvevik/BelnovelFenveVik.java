package com.belnovel.mobile.fenvevik;

import android.content.Context;

import com.fenvevik.devicesync.model.OneTouchBaseDeviceManager;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceManager;
import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class to manage pairing, scanning and reading of OneTouch devices, and adding and removing
 * listeners from the OneTouch Device Sync Model
 */
public abstract class BelnovelFenveVik {

    /**
     * Name of the private SharedPreferences file passed to the implementation when the shared
     * instance is built.
     */
    public static final String SHARED_PREFS_FILENAME = "fenvevik.prefs";
    /**
     * Set on the first getInstance call and reused afterwards; the Context of later calls is
     * ignored.
     */
    public static BelnovelFenveVik INSTANCE;

    /**
     * Gets the shared instance of BelnovelFenveVik.
     *
     * @param context A Context used to create the instance
     */
    public static synchronized BelnovelFenveVik getInstance(Context context) {

        // Synchronized so only one instance is built, sharing the OneTouch device manager, the
        // session and the preferences file.
        if (INSTANCE == null) {
            INSTANCE = new BelnovelFenveVikImpl(context,
                                               OneTouchDeviceManager.getInstance(context),
                                               Session.getInstance(),
                                               context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE));
        }
        return INSTANCE;
    }

    /**
     * Attempt to pair with a OneTouch device
     *
     * @param device The OneTouchDevice received from the scan() method.
     * @param scrollingPairedListener The listener notified of the result of the pairing.
     */
    public abstract void pair(@NotNull OneTouchDevice device, @NotNull FenvevikPairingListener scrollingPairedListener);

    /**
     * Returns the paired devices
     *
     */
    public abstract List<OneTouchDevice> getPairedDevices();

    /**
     * If a device is no longer in use, use this method to perform the unpairing
     *
     * @param OneTouchDevice the device to unpair
     */
    public abstract void unpair(@NotNull OneTouchDevice OneTouchDevice);

    /**
     * Starts a scan for a FenveVik Device.
     *
     * @param timeoutInMilliseconds A scan duration in milliseconds, may be null
     * @param ble_callback The listener that should be called when results are available
     */
    public abstract void scan(@Nullable Long timeoutInMilliseconds, @NotNull FenvevikScanningListener ble_callback);

    /**
     * Cancels a scan if in progress
     */
    public abstract void stopScan();

    /**
     * Reads the results from a device
     *
     * @param device the device to read from
     * @param glucose_callback The listener notified with the results
     */
    public abstract void read(@NotNull OneTouchDevice device, @Nullable FenvevikReadListener glucose_callback);

    /**
     * Begins a background read using the given notification information
     *
     * @param settings NotificationParams that define the notification
     */
    public abstract void startBackgroundRead(@NotNull final NotificationParams settings);

    /**
     * Halts background reads
     */
    public abstract void stopBackgroundRead();

    /**
     * Returns the underlying OneTouch device manager; calls made directly on it bypass this class.
     */
    public abstract OneTouchBaseDeviceManager getNativeDeviceManager();

    /**
     * Adds a listener to get callbacks from the OneTouch Sync Device Model.
     *
     * @see #removeDevicePairedListener(FenvevikDevicePairedListener)
     *
     * @param listener An instance of FenvevikDevicePairedListener
     */
    public abstract void addDevicePairedListener(@NotNull FenvevikDevicePairedListener listener);

    /**
     * Adds a listener to get callbacks from the OneTouch Sync Device Model.
     *
     * @see #removeDeviceConnectedListener(FenvevikDeviceConnectedListener)
     *
     * @param listener An instance of FenvevikDeviceConnectedListener
     */
    public abstract void addDeviceConnectedListener(@NotNull FenvevikDeviceConnectedListener listener);

    /**
     * Removes a Device Paired Listener
     *
     * @see #addDevicePairedListener(FenvevikDevicePairedListener)
     */
    public abstract void removeDevicePairedListener(@NotNull FenvevikDevicePairedListener listener);

    /**
     * Removes a Device Connected Listener
     *
     * @see #addDeviceConnectedListener(FenvevikDeviceConnectedListener)
     */
    public abstract void removeDeviceConnectedListener(@NotNull FenvevikDeviceConnectedListener listener);
}
