package com.belnovel.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "com.belnovel.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String belnovel_api_url = "https://mobile.belnovel.com/v1/";
    public static final String FLAVOR = "fullProd";
        public static final String FLAVOR_license = "full";
        public static final String FLAVOR_environment = "prod";
    public static final int VERSION_CODE = 1121099;
    public static final String VERSION_NAME = "1.12.10-8e868b1-2521";
}
