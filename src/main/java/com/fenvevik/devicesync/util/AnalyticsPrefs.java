/*
 * Stores and reads single values in one private preferences file that every method here opens by
 * name, so a value written by a save method can be read back by the matching read method. Saves
 * use apply, and each read supplies its own default when the key is absent.
 */
package com.fenvevik.devicesync.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AnalyticsPrefs {

    public static synchronized void saveLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PREF_ANALYTICS_DATA",
                0).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static synchronized void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PREF_ANALYTICS_DATA",
                0).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * An absent key reads as true, not false.
     */
    public static boolean readBoolean(Context context, String key) {
        return context.getSharedPreferences("PREF_ANALYTICS_DATA",
                0).getBoolean(key, true);
    }

    public static long readLong(Context context, String key) {
        return context.getSharedPreferences("PREF_ANALYTICS_DATA",
                0).getLong(key, 0);
    }

    public static String readString(Context context, String key) {
        return context.getSharedPreferences("PREF_ANALYTICS_DATA",
                0).getString(key, null);
    }
}
