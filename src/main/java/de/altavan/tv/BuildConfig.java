package de.altavan.tv;

public final class BuildConfig {
    public static final String VERSION_NAME = "0.6.0";
    public static final int VERSION_CODE = 6;
    public static final String UPDATE_FEED = "https://updates.example/latest.json";

    public static final String APPLICATION_ID = "de.altavan.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
