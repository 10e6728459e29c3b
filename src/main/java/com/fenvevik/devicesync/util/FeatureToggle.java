package com.fenvevik.devicesync.util;

/**
 * Contains information is a new logic enabled or not.
 *
 */
public class FeatureToggle {

    /**
     * Hardcoded to true, so every path guarded by this check always takes the new logic.
     */
    public static boolean isEnabled() {
        return true;
    }
}
