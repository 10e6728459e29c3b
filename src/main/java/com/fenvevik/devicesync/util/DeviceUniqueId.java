package com.fenvevik.devicesync.util;

import android.content.Context;

import java.util.UUID;

/**
 * Keeps one random id per install. It is stored in AnalyticsPrefs under "UNIQUE_ID" and survives
 * restarts until app data is cleared.
 */
public class DeviceUniqueId {

    public static String uniqueId;

    /*
     * Returns the cached id, else the stored one; a random UUID is
     * generated and stored the first time.
     */
    public static String getUniqueId(Context context) {
        // The static cache means the preferences are read at most once per process after a value
        // is found.
        if (uniqueId == null) {
            uniqueId = AnalyticsPrefs.readString(context, "UNIQUE_ID");
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                // The value is persisted so that later processes reuse this id instead of
                // generating a new one.
                AnalyticsPrefs.saveString(context, "UNIQUE_ID", uniqueId);
            }
        }
        return uniqueId;
    }
}
