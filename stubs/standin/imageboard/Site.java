// Stand-in for one imageboard site (not a library): its boards, stored uploads and the captchas/tokens it issued.
package standin.imageboard;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** One site of the stand-in server. Its handler answers the requests for its hosts. */
public final class Site {
    /** Which family of answers the site gives. */
    public enum Style { FOURCHAN, EIGHTCHAN, C420, VICHAN }

    /** A post as received, before it is stored. */
    static final class PostInput {
        String name = "";
        String email = "";
        String subject = "";
        String text = "";
        String password = "";
        String country = "";
        String countryName = "";
        String trollCountry = "";
        /** A video page URL (YouTube) to embed instead of a file. */
        String embed = "";
        long time;
        final List<FileInput> files = new ArrayList<>();
    }

    static final class FileInput {
        final String filename;
        final byte[] bytes;
        final boolean spoiler;

        FileInput(String filename, byte[] bytes, boolean spoiler) {
            this.filename = filename;
            this.bytes = bytes;
            this.spoiler = spoiler;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The app's title for the site: "4chan", "8chan", "420chan", "Lainchan", "Wizardchan", "Samachan". */
    public final String name;
    public final Style style;
    public final List<String> hosts;
    /** vichan's anti-bot check: a post must send back the hidden fields of the form page it came from. */
    public final boolean antibot;
    final Map<String, Board> boards = new LinkedHashMap<>();
    private final Map<String, Board> aliases = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** Issued captchas (8chan cookie, vichan captcha_cookie) and their answers. */
    final Map<String, String> captchas = new HashMap<>();
    /** Issued single-use tokens: 4chan reCAPTCHA responses, 420chan posting tokens. */
    final Set<String> tokens = new HashSet<>();
    /** 4chan Pass cookies the server accepts. */
    final Set<String> passes = new HashSet<>();
    /** Pass cookies signed in from another address: posting with one is refused until a captcha is solved. */
    final Set<String> passesElsewhere = new HashSet<>();
    /** vichan anti-bot hash -> the hidden fields its form carried. */
    final Map<String, Map<String, String>> antibotForms = new HashMap<>();
    private long lastTim;
    Handler handler;

    Site(String name, Style style, List<String> hosts, boolean antibot) {
        this.name = name;
        this.style = style;
        this.hosts = hosts;
        this.antibot = antibot;
    }

    /** A board by its name or one of its aliases (slashes are ignored), or null. */
    public Board board(String name) {
        synchronized (this) {
            String n = name.replace("/", "");
            Board b = boards.get(n);
            return b != null ? b : aliases.get(n);
        }
    }

    public List<Board> boards() {
        synchronized (this) {
            return new ArrayList<>(boards.values());
        }
    }

    public Upload upload(String tim) {
        synchronized (this) {
            return uploads.get(tim);
        }
    }

    void addBoard(Board b) {
        boards.put(b.uri, b);
        for (String a : b.aliases) {
            aliases.put(a, b);
        }
    }

    /** Stores an upload under a new server file name (8chan: the SHA-256 of the file, like its file_store). */
    Upload storeUpload(String originalName, byte[] bytes, boolean spoiler) {
        synchronized (this) {
            int dot = originalName.lastIndexOf('.');
            String ext = dot >= 0 ? originalName.substring(dot).toLowerCase(Locale.ROOT) : Images.sniffExt(bytes);
            String base = dot >= 0 ? originalName.substring(0, dot) : originalName;
            if (ext.equals(".jpeg")) {
                ext = ".jpg";
            }
            String tim;
            if (style == Style.EIGHTCHAN) {
                tim = new Upload("x", ext, base, bytes, spoiler).sha256Hex();
            } else {
                lastTim = Math.max(lastTim + 1, nowMillis());
                tim = Long.toString(lastTim);
            }
            Upload u = new Upload(tim, ext, base, bytes, spoiler);
            uploads.put(tim, u);
            return u;
        }
    }

    /** A new 4chan reCAPTCHA response token, as Google's widget would hand to the page; single use. */
    public String issueToken() {
        synchronized (this) {
            String t = "03A" + randomString(40, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-");
            tokens.add(t);
            return t;
        }
    }

    boolean useToken(String t) {
        synchronized (this) {
            return t != null && tokens.remove(t);
        }
    }

    /** The answer of a captcha this site issued (8chan entrypoint cookie), or null. */
    public String captchaAnswer(String cookie) {
        synchronized (this) {
            return captchas.get(cookie);
        }
    }

    /** A 4chan Pass cookie value (pass_id) that the server accepts for posting, as a signed-in Pass would have. */
    public String issuePass() {
        synchronized (this) {
            String p = randomString(24, "abcdefghijklmnopqrstuvwxyz0123456789");
            passes.add(p);
            return p;
        }
    }

    /** A 4chan Pass cookie that is in use from another IP: the server refuses posts made with it. */
    public String issuePassInUseElsewhere() {
        synchronized (this) {
            String p = randomString(24, "abcdefghijklmnopqrstuvwxyz0123456789");
            passesElsewhere.add(p);
            return p;
        }
    }

    static String randomString(int n, String alphabet) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return b.toString();
    }

    /** Wall-clock time (not Robolectric's clock, which the sandbox puts behind System.currentTimeMillis). */
    static long nowMillis() {
        return Instant.now().toEpochMilli();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Answers one request for this site's hosts. */
    interface Handler {
        Http.Response handle(Http.Request r) throws Exception;
    }
}
