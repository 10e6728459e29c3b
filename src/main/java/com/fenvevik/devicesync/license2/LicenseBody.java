package com.fenvevik.devicesync.license2;

/**
 * Holder class for license body/content.
 *
 */

public class LicenseBody {

    public String getBundleId() {
        // Every call ends in a NullPointerException, because throwing null throws that exception;
        // there is no bundle id to read.
        throw null;
    }
}
