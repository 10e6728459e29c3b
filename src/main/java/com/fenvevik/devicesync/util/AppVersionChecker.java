package com.fenvevik.devicesync.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.threeten.bp.Instant;

/**
 * Checks app version and stores it in SharedPreferences.
 *
 */
public class AppVersionChecker {

    /**
     * Checks application version and updates version time in preferences
     * if previously stored version differs from current installed one.
     *
     * @param context the context producing this work.
     */
    public static void checkAppVersion(final Context context) {
        String savedVersion = AnalyticsPrefs.readString(context, "KEY_APP_VERSION");
        // On first launch only the version is stored; the update time is set only when a stored
        // version differs.
        if (savedVersion == null) {
            AnalyticsPrefs.saveString(context, "KEY_APP_VERSION", readAppVersionName(context));
        } else if (!savedVersion.equals(readAppVersionName(context))) {
            AnalyticsPrefs.saveString(context, "KEY_APP_VERSION", readAppVersionName(context));
            // Epoch milliseconds taken at the check, not at install; it records when the app first
            // ran after an update.
            AnalyticsPrefs.saveLong(context, "KEY_LAST_APP_UPDATED", Instant.now().toEpochMilli());
        }
    }

    /**
     * Returns null if the package can't be found or has no version name. A null result saved above
     * means the stored value is null again, which counts as a first launch next time.
     */
    public static String readAppVersionName(final Context context) {
        String versionName = null;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }
}
