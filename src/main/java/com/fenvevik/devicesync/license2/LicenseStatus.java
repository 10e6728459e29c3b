package com.fenvevik.devicesync.license2;

/**
 * Status of the MCK.
 *
 */

public enum LicenseStatus {

    /**
     * Mobile Client SDK a currently allowed usage.
     */
    ACTIVE,

    /**
     * Mobile Client SDK is no longer able to use this software.
     */
    INACTIVE,

    /**
     * This version of the SDK is no longer supported.
     */
    TERMINATE,

    /**
     * This user is trying to use an expired version of the SDK.
     */
    EXPIRED
}
