/*
 * Declares a final class that has no members.
 */
package tube.free.downloader;

public final class Constants {
}
