/*
 * Decides whether the app counts as licensed. Builds whose package name is in the list pass at
 * once. Any other package needs both the native asset check in LicenseVerifier and a stored
 * license status that is either absent or ACTIVE, and an exception from those checks yields false.
 */
package com.fenvevik.devicesync.licensing;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.license.LicenseManager;
import com.fenvevik.devicesync.license2.LicenseStatus;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.FeatureToggle;

import java.util.Arrays;
import java.util.List;

public final class LicenseChecker {

    // Packages that are treated as licensed without verification
    public static List<String> allowedPackages = Arrays.asList(
            "com.fenvevik.reveal.dev",
            "com.fenvevik.reveal.demo",
            "com.fenvevik.reveal.stage",
            "com.fenvevik.reveal.adhoctest",
            "com.fenvevik.reveal",
            "com.fenvevik.norfolk",
            "com.fenvevik.norfolk.development",
            "com.fenvevik.norfolk.demo",
            "com.fenvevik.norfolk.stage",
            "com.fenvevik.norfolk.adhoctest"
    );

    /**
     * The method checks to see if the app currently licensed
     *
     * @param context The context of the the calling Activity.
     * @return True if licensed, otherwise, false
     */
    public static boolean isLicensed(@NonNull Context context) {
        // An exact string match on the running package name, so a package name that is not in the
        // list does not pass here.
        final boolean testing = allowedPackages.contains(context.getPackageName());

        if (testing) {
            return true;
        } else {
            if (FeatureToggle.isEnabled()) {
                LicenseManager.getInstance(context).getBundleId();
            }
            try {
                // The && short-circuits, so the stored status is read only when the native check
                // passes.
                boolean licensed = LicenseVerifier.b(context, context.getAssets()) &&
                        isLicenseActive(context);
                return licensed;
            } catch (Exception exception) {
                return false;
            }
        }
    }

    public static boolean isLicenseActive(Context context) {
        String status = AnalyticsPrefs.readString(context, "KEY_LICENSE_STATUS");
        // A missing stored status counts as active, so a device that has never saved one passes or
        // fails on the native check alone.
        if (status != null) {
            return LicenseStatus.valueOf(status).equals(LicenseStatus.ACTIVE);
        } else {
            return true;
        }
    }
}
