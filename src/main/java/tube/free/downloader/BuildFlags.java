/*
 * DEBUG is true for every build type except "release".
 */
package tube.free.downloader;

public class BuildFlags {
    public static final boolean DEBUG = !"release".equals(BuildConfig.BUILD_TYPE);
}
