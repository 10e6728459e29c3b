package com.fenvevik.devicesync.licensing;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Holds only the native entry point; the check itself runs in native code, so the name and
 * signature must stay as they are to keep binding to it.
 */
public final class LicenseVerifier {
    /**
     * Native license check over the app's assets.
     *
     * @param context calling Context
     * @param manager AssetManager from calling Context
     * @return true if the check passes, otherwise returns false
     */
    public static native boolean b(Context context, AssetManager manager);

}
