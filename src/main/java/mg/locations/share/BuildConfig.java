package mg.locations.share;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
