package cash.purelypeer.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "cash.purelypeer.app";

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "v0.6.1";

    public static final int VERSION_CODE = 100;
}
