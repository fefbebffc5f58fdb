package app.cylevel.tv;

/**
 * Finalized release identity.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.cylevel.ch";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ch";
    public static final String BRAND = FLAVOR;
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "0.33.0-preview";
    public static final String PORTAL_BASE_URL = "https://portal.example";
}
