/*
 * Feature gate checked against the build-time licence flavour: each feature lists the flavours
 * that unlock it, and hasAccess is a plain membership test.
 */
package com.belnovel.mobile.auth;

import com.belnovel.mobile.BuildConfig;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's feature licence: a feature is granted only to the licence flavours that the SDK was
 * built with (BuildConfig.FLAVOR_license).
 */
public final class PackageAccess {
    public enum Feature {
        /**
         * Only the full flavour grants BLE; any other build makes hasAccess false.
         */
        BLE("full");

        public final List<String> licenseFlavors;

        Feature(String... licenseFlavors) {
            this.licenseFlavors = Arrays.asList(licenseFlavors);
        }
    }

    public static boolean hasAccess(Feature feature) {
        return feature.licenseFlavors.contains(BuildConfig.FLAVOR_license);
    }

    public static void throwAccessException(Feature feature) {
        throw new PackageAccessException(feature);
    }
}
