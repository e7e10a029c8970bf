package com.brasario.px.mobile;

public final class BuildConfig {
    public static final String BUILD_DATE = "2023-03-15T12:04:43.043+0200";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String GIT_BRANCH = "release/1.9.0";
    public static final String GIT_COMMIT = "616524f8045026351839cd4bb2580d21967affbb";
    public static final boolean GZIP_SUPPORTED = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.brasario.px.mobile";
    public static final String SDK_ENVIRONMENT = "Production";
    public static final String VERSION_NAME = "1.9.0";
}
