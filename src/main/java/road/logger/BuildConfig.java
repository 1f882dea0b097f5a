package road.logger;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
