package com.selnotro.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.selnotro.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 99;
    public static final String VERSION_NAME = "1.0.1";
    public static final String PLAY_GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final String PLAY_VERIFICATION_KEY = "";
    public static final boolean PLAY_BILLING_ENABLED = false;
    public static final boolean TESTER_PROGRAM_ENABLED = false;
    public static final boolean SUPPORT_NAS_ENABLED = true;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
