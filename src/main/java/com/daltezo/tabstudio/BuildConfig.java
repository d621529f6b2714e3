package com.daltezo.tabstudio;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.musicid";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "0.1.107";

    public static final String AUTH_BASE_URL = "https://app.example";
    public static final String SHAZAM_TOKEN_URL = "https://app.example/api/shazam-token";
}
