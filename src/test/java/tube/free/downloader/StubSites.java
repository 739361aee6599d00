package tube.free.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubsite.Routing;
import stubsite.SiteServer;

/**
 * Starts the stand-in site server of stubs/ once per JVM, routes the app's https:// addresses to
 * it, and waits for background work that reports on the main looper.
 */
public final class StubSites {
    private static SiteServer server;

    public static synchronized SiteServer start() throws IOException {
        if (server == null) {
            server = SiteServer.start(new File("stubs/catalogue.tsv"), 0);
        }
        Routing.install(server.getPort());
        return server;
    }

    /** Stops the server; the next start() starts a new one. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
