package tube.free.downloader;

/**
 * Build constants that the Android build would generate; this build is the debug one.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
