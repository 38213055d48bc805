package ru.velsaren.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.velsaren.app.pilot";
    public static final String BUILD_TYPE = "pilot";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.4.3-pilot";
    public static final String API_ORIGIN = "https://api.app.example";
    public static final String MAPKIT_API_KEY = "";
    public static final String TILE_ORIGIN = "";
    public static final String TILE_CREDIT = "";
    public static final String RUSTORE_PUSH_PROJECT_ID = "";
    public static final boolean TEST_PARENT_SIGN_IN = true;

}
