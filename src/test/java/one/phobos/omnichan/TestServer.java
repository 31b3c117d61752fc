package one.phobos.omnichan;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import standin.imageboard.ImageboardServer;

/**
 * Starts the stand-in imageboard (stubs/standin/imageboard) and points the JVM at it: http(s).proxyHost/Port to the
 * server, javax.net.ssl.trustStore to the store that trusts its certificate. Call start() before the app makes any
 * connection. One server per class loader (Robolectric sandbox); every call re-points the JVM at this loader's server.
 */
public final class TestServer {
    private static ImageboardServer server;

    private TestServer() {
    }

    public static synchronized ImageboardServer start() {
        try {
            if (server == null) {
                server = ImageboardServer.start(0);
            }
            String port = Integer.toString(server.port());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
            System.setProperty("http.nonProxyHosts", "");
            System.setProperty("javax.net.ssl.trustStore", server.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", server.trustStorePassword());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // HttpURLConnection (Fuel) keeps the first default socket factory it made: give it one that trusts the
            // store, built by whichever provider comes first (Conscrypt under Robolectric), in case an earlier
            // connection in this JVM already fixed the default.
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(server.trustStore())) {
                trust.load(in, server.trustStorePassword().toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in imageboard did not start", e);
        }
    }

    /** Points the JVM at a port where nothing listens, so requests fail as without a network; start() undoes it. */
    public static void offline() {
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
            System.setProperty("https.proxyPort", Integer.toString(closed.getLocalPort()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running server (started if needed), to inspect what it stored. */
    public static ImageboardServer server() {
        return start();
    }
}
