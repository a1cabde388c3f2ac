package com.evdalin.till;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.evdalin.till";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "other";
    public static final int VERSION_CODE = 135052;
    public static final String VERSION_NAME = "1.35.5";
    public static final String BUILD_INFO = "";
    public static final String BUILD_DATE = "";
}
