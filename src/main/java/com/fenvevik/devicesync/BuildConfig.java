package com.fenvevik.devicesync;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.fenvevik.devicesync";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "publicMCKProd";
  public static final int VERSION_CODE = 1393;
  public static final String VERSION_NAME = "4.1";
  public static final String LIBRARY_PACKAGE_NAME = "com.fenvevik.devicesync";
  // Fields from product flavor: publicMCK
  public static final String FLAVOR_version = "publicMCK";
  public static final String MCK_CLOUD_URL = "https://app.cloud.example/";
  public static final String GOOGLE_ANALYTICS_ID = "YOUR_GOOGLE_ANALYTICS_ID";
  // Fields from product flavor: prod
  public static final String FLAVOR_environment = "prod";
}
