package com.veldatix.ebagteacher;

/** Build constants that the Android Gradle plugin would generate; org.apache.cordova.BuildHelper reads them by reflection. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.veldatix.ebagteacher";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
