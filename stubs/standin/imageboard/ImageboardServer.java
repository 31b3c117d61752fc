// Stand-in for the imageboards the app reads (4chan, 8chan, 420chan, Lainchan, Wizardchan, Samachan): one small
// in-memory imageboard behind an HTTP proxy on 127.0.0.1. Plain requests arrive in absolute form; HTTPS arrives as
// CONNECT host:443 and is answered with TLS, using a certificate (made with keytool at start) for every host name.
// Not part of the app: tests start it through TestServer; `main` runs it on its own.
package standin.imageboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** The stand-in server: sites and boards from boards.json, seeded through the same code as posting. */
public final class ImageboardServer {
    public static final String DATA = "/standin/imageboard/boards.json";
    private static final String STORE_PASSWORD = "standin";

    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final Map<String, Site.Handler> hosts = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        java.lang.Thread t = new java.lang.Thread(r, "standin-imageboard");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket serverSocket;
    private SSLSocketFactory tls;
    private File trustStore;
    private File certificatePem;
    private volatile boolean running;

    private ImageboardServer() {
    }

    /** Loads the boards, seeds them, makes the certificate and listens on 127.0.0.1:port (0 = a free port). */
    public static ImageboardServer start(int port) throws Exception {
        ImageboardServer s = new ImageboardServer();
        s.load();
        s.makeCertificates();
        s.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        s.running = true;
        java.lang.Thread accept = new java.lang.Thread(s::acceptLoop, "standin-imageboard-accept");
        accept.setDaemon(true);
        accept.start();
        return s;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The PKCS12 trust store holding the server's certificate (password: trustStorePassword()). */
    public File trustStore() {
        return trustStore;
    }

    /** The server's certificate as PEM (for curl --cacert). */
    public File certificatePem() {
        return certificatePem;
    }

    public String trustStorePassword() {
        return STORE_PASSWORD;
    }

    /** A site by the app's title: "4chan", "8chan", "420chan", "Lainchan", "Wizardchan", "Samachan". */
    public Site site(String name) {
        return sites.get(name);
    }

    public List<Site> sites() {
        return new ArrayList<>(sites.values());
    }

    /** Every request served, oldest first, as "METHOD url status". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** A fresh single-use 4chan reCAPTCHA token (what Google's widget hands the app). */
    public String recaptchaToken() {
        return site("4chan").issueToken();
    }

    /** The answer of a captcha any site issued (8chan's entrypoint cookie, a vichan captcha_cookie), or null. */
    public String captchaAnswer(String cookie) {
        for (Site s : sites.values()) {
            String a = s.captchaAnswer(cookie);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    public void stop() throws IOException {
        running = false;
        serverSocket.close();
        pool.shutdownNow();
    }

    // ---- data and seeds ----

    private void load() throws IOException {
        JsonObject data;
        try (InputStream in = ImageboardServer.class.getResourceAsStream(DATA)) {
            if (in == null) {
                throw new IOException("missing resource " + DATA);
            }
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        long now = Site.nowMillis() / 1000;
        for (JsonElement se : data.getAsJsonArray("sites")) {
            JsonObject so = se.getAsJsonObject();
            List<String> hostList = strings(so.getAsJsonArray("hosts"));
            Site site = new Site(so.get("name").getAsString(), Site.Style.valueOf(so.get("style").getAsString()), hostList,
                    bool(so, "antibot"));
            switch (site.style) {
                case FOURCHAN: site.handler = new FourChan(site); break;
                case C420: site.handler = new Chan420(site); break;
                default: site.handler = new Vichan(site);
            }
            sites.put(site.name, site);
            for (String h : hostList) {
                hosts.put(h, site.handler);
            }
            for (JsonElement be : so.getAsJsonArray("boards")) {
                JsonObject bo = be.getAsJsonObject();
                Board b = new Board(site, bo.get("board").getAsString(), bo.get("title").getAsString(),
                        str(bo, "description", ""), bool(bo, "nsfw"), bool(bo, "captcha"), bool(bo, "flags"),
                        bo.has("aliases") ? strings(bo.getAsJsonArray("aliases")) : List.of(),
                        bo.has("first") ? bo.get("first").getAsLong() : 1);
                site.addBoard(b);
            }
        }
        // seeds go in after every board exists, oldest first across the site's boards, so that seed comments may
        // link to earlier posts of other threads and boards
        for (JsonElement se : data.getAsJsonArray("sites")) {
            JsonObject so = se.getAsJsonObject();
            Site site = sites.get(so.get("name").getAsString());
            List<Object[]> seeds = new ArrayList<>();
            for (JsonElement be : so.getAsJsonArray("boards")) {
                JsonObject bo = be.getAsJsonObject();
                if (bo.has("posts")) {
                    for (JsonElement pe : bo.getAsJsonArray("posts")) {
                        seeds.add(new Object[] {site.board(bo.get("board").getAsString()), pe.getAsJsonObject()});
                    }
                }
            }
            seeds.sort((a, b) -> Long.compare(minutesAgo((JsonObject) b[1]), minutesAgo((JsonObject) a[1])));
            for (Object[] seed : seeds) {
                seed((Board) seed[0], (JsonObject) seed[1], now);
            }
        }
        // Google and YouTube are answered by the two methods below rather than by the real
        // services, and because genkey later reads this same table, their host names also go into
        // the certificate.
        hosts.put("www.google.com", this::recaptcha);
        hosts.put("img.youtube.com", this::youtube);
    }

    private static long minutesAgo(JsonObject post) {
        return post.has("minutes_ago") ? post.get("minutes_ago").getAsLong() : 0;
    }

    /** Stores one seed post through the same code as posting; its images are small PNGs made here. */
    private static void seed(Board b, JsonObject po, long now) {
        Site.PostInput in = new Site.PostInput();
        in.name = str(po, "name", "");
        in.subject = str(po, "subject", "");
        in.text = str(po, "comment", "");
        in.password = str(po, "password", "seed");
        in.country = str(po, "country", "");
        in.countryName = str(po, "country_name", "");
        in.trollCountry = str(po, "troll_country", "");
        in.time = now - minutesAgo(po) * 60;
        in.embed = str(po, "embed", "");
        if (po.has("images")) {
            for (JsonElement ie : po.getAsJsonArray("images")) {
                JsonObject io = ie.getAsJsonObject();
                String file = io.get("file").getAsString();
                byte[] bytes = Images.seedFile(file, io.get("w").getAsInt(), io.get("h").getAsInt(),
                        Integer.parseInt(io.get("color").getAsString().replace("#", ""), 16));
                in.files.add(new Site.FileInput(file, bytes, bool(io, "spoiler")));
            }
        }
        long thread = po.has("thread") ? po.get("thread").getAsLong() : 0;
        Post p = b.add(thread, in);
        ChanThread t = b.thread(p.threadNo());
        t.sticky |= bool(po, "sticky");
        t.closed |= bool(po, "closed");
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) {
            out.add(e.getAsString());
        }
        return out;
    }

    private static String str(JsonObject o, String name, String fallback) {
        return o.has(name) ? o.get(name).getAsString() : fallback;
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    /** Google's reCAPTCHA, as far as a page can reach it: the script, and the no-script fallback already solved. */
    private Http.Response recaptcha(Http.Request r) {
        if (r.path.equals("/recaptcha/api.js")) {
            // Unlike Google's api.js, which loads the reCAPTCHA widget, this script is only a
            // comment and defines no grecaptcha object.
            return Http.Response.of(200, "text/javascript", "/* reCAPTCHA stand-in */".getBytes(StandardCharsets.UTF_8));
        }
        if (r.path.equals("/recaptcha/api/fallback")) {
            // Each fetch of this fallback page issues a new single-use token at once, with no
            // image challenge to answer, unlike Google's fallback.
            return Http.Response.html(200, "<!DOCTYPE html><html><head><title>reCAPTCHA</title></head><body>"
                    + "<div class=\"fbc-verification-token\"><textarea dir=\"ltr\" readonly>" + recaptchaToken()
                    + "</textarea></div></body></html>");
        }
        return Http.Response.notFound(r.path);
    }

    private static byte[] youtubeThumb;

    /** YouTube's video thumbnails (8chan embeds): img.youtube.com/vi/<id>/<n>.jpg, a generated JPEG. */
    private Http.Response youtube(Http.Request r) {
        // Every video id and every image name under /vi/ gets the same generated 480x360 JPEG,
        // made once and shared by all servers in the JVM, whereas YouTube serves each video's own
        // frame in sizes that differ by name.
        if (!r.path.matches("/vi/[\\w-]+/\\w+\\.jpg")) {
            return Http.Response.notFound(r.path);
        }
        synchronized (ImageboardServer.class) {
            if (youtubeThumb == null) {
                youtubeThumb = Images.seedFile("0.jpg", 480, 360, 0xc02020);
            }
        }
        return Http.Response.of(200, "image/jpeg", youtubeThumb);
    }

    // ---- certificate ----

    /**
     * Makes the key pair and certificate with keytool, once per JVM: a second server in the same JVM (e.g. another
     * Robolectric sandbox) reuses the files named by the system property standin.imageboard.dir, so a trust
     * store already in use keeps trusting it.
     */
    private void makeCertificates() throws Exception {
        String shared = System.getProperty("standin.imageboard.dir");
        File dir = shared != null && new File(shared, "trust.p12").isFile() ? new File(shared) : null;
        File keyStore = new File(dir == null ? "" : dir.getPath(), "server.p12");
        if (dir == null) {
            dir = Files.createTempDirectory("standin-imageboard").toFile();
            dir.deleteOnExit();
            keyStore = new File(dir, "server.p12");
            genkey(keyStore);
            System.setProperty("standin.imageboard.dir", dir.getPath());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        // the trust store: the same certificate as a trusted entry
        Certificate cert = ks.getCertificate("standin");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", cert);
        trustStore = new File(dir, "trust.p12");
        try (OutputStream o = new FileOutputStream(trustStore)) {
            trust.store(o, STORE_PASSWORD.toCharArray());
        }
        certificatePem = new File(dir, "standin.pem");
        try (OutputStream o = new FileOutputStream(certificatePem)) {
            o.write(("-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder(64, new byte[] {'\n'})
                    .encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        }
        trustStore.deleteOnExit();
        certificatePem.deleteOnExit();
        // TLS from the first provider: under Robolectric that is Conscrypt, and the JDK's own TLS (SunJSSE) then
        // fails to start (its NamedGroup table asks Conscrypt for curves it lacks)
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
    }

    private void genkey(File keyStore) throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
        for (String h : hosts.keySet()) {
            san.append(",dns:").append(h);
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=standin imageboard", "-ext", san.toString(),
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        keyStore.deleteOnExit();
    }

    // ---- connections ----

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String line = Http.readLine(in);
            if (line == null) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts.length >= 2 && parts[0].equals("CONNECT")) {
                Http.Request connect = new Http.Request();
                Http.readHeaders(in, connect);
                String host = parts[1].contains(":") ? parts[1].substring(0, parts[1].lastIndexOf(':')) : parts[1];
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // An ordinary proxy only relays bytes to the named host after CONNECT; this one
                // ends TLS itself with the shared certificate and serves the decrypted requests
                // from its own tables.
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                exchanges(new BufferedInputStream(ssl.getInputStream()), new BufferedOutputStream(ssl.getOutputStream()),
                        "https", host, null);
                ssl.close();
            } else {
                exchanges(in, out, "http", null, line);
            }
        } catch (SocketException e) {
            // the client went away
        } catch (IOException e) {
            if (running && !(e instanceof java.net.SocketTimeoutException) && !(e instanceof javax.net.ssl.SSLException)) {
                e.printStackTrace();
            }
        }
    }

    /** Serves requests on one connection until it closes. firstLine is the already-read request line, if any. */
    private void exchanges(InputStream in, OutputStream out, String scheme, String connectHost, String firstLine)
            throws IOException {
        String line = firstLine;
        while (true) {
            if (line == null) {
                line = Http.readLine(in);
            }
            if (line == null) {
                return;
            }
            if (line.isEmpty()) {
                line = null;
                continue;
            }
            String[] parts = line.split(" ");
            line = null;
            if (parts.length < 3) {
                return;
            }
            Http.Request r = new Http.Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            r.scheme = scheme;
            Http.readHeaders(in, r);
            String target = parts[1];
            if (target.startsWith("http://") || target.startsWith("https://")) {
                URI u = URI.create(target);
                r.scheme = u.getScheme();
                r.host = u.getHost();
                target = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            } else {
                String host = r.header("host");
                r.host = host == null ? connectHost : host.replaceAll(":\\d+$", "");
            }
            if (r.host == null) {
                r.host = "";
            }
            r.host = r.host.toLowerCase(Locale.ROOT);
            int q = target.indexOf('?');
            r.path = decodePath(q >= 0 ? target.substring(0, q) : target);
            r.rawQuery = q >= 0 ? target.substring(q + 1) : "";
            if ("100-continue".equalsIgnoreCase(r.header("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            r.body = Http.readBody(in, r);
            Http.parseParameters(r);
            Http.Response resp = dispatch(r);
            requests.add(r.method + " " + r.url() + " " + resp.status);
            boolean close = "close".equalsIgnoreCase(r.header("connection")) || parts[2].equals("HTTP/1.0")
                    && !"keep-alive".equalsIgnoreCase(r.header("connection"));
            Http.write(out, resp, r.method.equals("HEAD"), close);
            if (close) {
                return;
            }
        }
    }

    private Http.Response dispatch(Http.Request r) {
        Site.Handler h = hosts.get(r.host);
        if (h == null) {
            // A host missing from the table gets this 502 page instead of being forwarded, so no
            // request reaches a real site.
            return Http.Response.html(502, "<html><body><h1>502 Bad Gateway</h1><p>The stand-in serves no host "
                    + Html.escape(r.host) + "</p></body></html>");
        }
        try {
            return h.handle(r);
        } catch (Exception e) {
            e.printStackTrace();
            return Http.Response.html(500, "<html><body><h1>500</h1><pre>" + Html.escape(String.valueOf(e)) + "</pre></body></html>");
        }
    }

    /** Percent-decodes a path as UTF-8 ("+" stays) and collapses runs of "/". */
    static String decodePath(String raw) {
        byte[] buf = new byte[raw.length()];
        int n = 0;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && raw.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                buf[n++] = (byte) Integer.parseInt(raw.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (n + b.length > buf.length) {
                    buf = java.util.Arrays.copyOf(buf, buf.length * 2 + b.length);
                }
                System.arraycopy(b, 0, buf, n, b.length);
                n += b.length;
            }
        }
        String s = new String(buf, 0, n, StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
        return s.isEmpty() ? "/" : s;
    }

    /** Runs the server on its own: java standin.imageboard.ImageboardServer [port] (or -Dstandin.port=...). */
    public static void main(String[] args) throws Exception {
        ImageboardServer s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "0")));
        System.out.println("Stand-in imageboard: HTTP proxy on 127.0.0.1:" + s.port());
        System.out.println("Trust store: " + s.trustStore() + " (password " + s.trustStorePassword() + ")");
        for (Site site : s.sites()) {
            System.out.println("  " + site.name + " " + site.hosts + " boards " + site.boards());
        }
        System.out.println("Certificate (PEM): " + s.certificatePem());
        System.out.println("Try: curl -x http://127.0.0.1:" + s.port() + " --cacert " + s.certificatePem()
                + " https://a.4cdn.org/boards.json");
        java.lang.Thread.currentThread().join();
    }
}
