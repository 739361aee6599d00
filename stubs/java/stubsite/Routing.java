/*
 * Stand-in for the network path to the video sites: sends every https:// address opened in this
 * JVM to the local stubsite.SiteServer. For tests and runs only, never called by app code.
 */
package stubsite;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Maps https://HOST[:p]/PATH?QUERY to http://127.0.0.1:PORT/HOST/PATH?QUERY. Plain http:// and
 * every other protocol keep the JDK's own handlers.
 */
public final class Routing {
    /** The server port, read at each open so every class loader sees the current one. */
    public static final String PORT_PROPERTY = "stubsite.port";
    private static final String INSTALLED_PROPERTY = "stubsite.routing.installed";

    private Routing() {
    }

    /**
     * Installs the handler factory once per JVM (URL allows one factory); later calls, from any
     * class loader, only update the port.
     */
    public static synchronized void install(int port) {
        // URL.class is shared by every class loader, so this also orders installs from several.
        synchronized (URL.class) {
            System.setProperty(PORT_PROPERTY, Integer.toString(port));
            if (Boolean.getBoolean(INSTALLED_PROPERTY)) {
                return;
            }
            URL.setURLStreamHandlerFactory(new Factory());
            System.setProperty(INSTALLED_PROPERTY, "true");
        }
    }

    /** The local address for an https address. */
    static URL target(URL url) throws IOException {
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) {
            throw new IOException("stub site port not set");
        }
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        String query = url.getQuery() == null ? "" : "?" + url.getQuery();
        return new URL("http://127.0.0.1:" + port + "/" + url.getHost() + path + query);
    }

    private static final class Factory implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return "https".equals(protocol) ? new HttpsHandler() : null;
        }
    }

    private static final class HttpsHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return target(url).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return openConnection(url);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
