/*
 * Unchecked, so callers of throwAccessException need no throws clause.
 */
package com.belnovel.mobile.auth;

public class PackageAccessException extends RuntimeException {
    public PackageAccessException(PackageAccess.Feature feature) {
        super("This SDK is not licensed for " + feature);
    }
}
