// Stand-in for 4chan's servers (not a library): a.4cdn.org JSON, i.4cdn.org/s.4cdn.org images, sys.4chan.org
// posting, deleting (imgboard.php) and the Pass sign-in (which always refuses).
package standin.imageboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Answers the 4chan hosts as ChanApi calls them. */
final class FourChan implements Site.Handler {
    private static final int MAX_FILE_SIZE = 4194304;
    /** The troll flags that /pol/ accepts, code to name: the codes the app's flag list sends. */
    private static final Map<String, String> TROLL_FLAGS = new HashMap<>();
    static {
        String[] flags = {"AC", "Anarcho-Capitalist", "AN", "Anarchist", "BL", "Black Nationalist", "CF", "Confederate",
            "CM", "Communist", "CT", "Catalonia", "DM", "Democrat", "EU", "European", "FC", "Fascist", "GN", "Gadsden",
            "GY", "Gay", "JH", "Jihadi", "KN", "Kekistani", "MF", "Muslim", "NB", "National Bolshevik", "NZ", "Nazi",
            "PC", "Hippie", "PR", "Pirate", "RE", "Republican", "TM", "Templar", "TR", "Tree Hugger",
            "UN", "United Nations", "WP", "White Supremacist"};
        for (int i = 0; i < flags.length; i += 2) {
            TROLL_FLAGS.put(flags[i], flags[i + 1]);
        }
    }
    private final Site site;

    FourChan(Site site) {
        this.site = site;
    }

    @Override
    public Http.Response handle(Http.Request r) {
        String[] seg = Routes.segments(r.path);
        switch (r.host) {
            case "a.4cdn.org":
                if (r.path.equals("/boards.json")) {
                    return Http.Response.json(boardsJson().toString());
                }
                if (seg.length == 2 && seg[1].equals("catalog.json")) {
                    Board b = site.board(seg[0]);
                    return b == null ? Http.Response.notFound(r.path) : Http.Response.json(catalogJson(b).toString());
                }
                if (seg.length == 3 && seg[1].equals("thread") && seg[2].matches("\\d+\\.json")) {
                    Board b = site.board(seg[0]);
                    ChanThread t = b == null ? null : b.thread(Long.parseLong(seg[2].replace(".json", "")));
                    return t == null ? Http.Response.notFound(r.path) : Http.Response.json(threadJson(t).toString());
                }
                return Http.Response.notFound(r.path);
            case "i.4cdn.org":
                return Routes.image(site, r.path, seg.length == 2 ? seg[1] : "", true);
            case "s.4cdn.org":
                return Routes.staticImage(r.path);
            case "sys.4chan.org":
                if (r.path.equals("/auth") && r.method.equals("POST")) {
                    return auth(r);
                }
                if (seg.length == 2 && seg[1].equals("post") && r.method.equals("POST")) {
                    return post(r, site.board(seg[0]));
                }
                if (seg.length == 2 && seg[1].equals("imgboard.php")) {
                    Board b = site.board(seg[0]);
                    if ("usrdel".equals(r.field("mode")) && r.method.equals("POST")) {
                        return delete(r, b);
                    }
                    if ("report".equals(r.field("mode")) && b != null) {
                        // The report page here is only a heading; 4chan's own report page is a
                        // form for choosing a reason and sending the report, which this stub does
                        // not offer.
                        return Http.Response.html(200, "<html><head><title>Report Post</title></head><body><h3>Report post No."
                                + Html.escape(r.field("no", "")) + " on /" + b.uri + "/</h3></body></html>");
                    }
                }
                return Http.Response.notFound(r.path);
            default:
                return Http.Response.notFound(r.path);
        }
    }

    private JsonObject boardsJson() {
        JsonArray boards = new JsonArray();
        for (Board b : site.boards()) {
            JsonObject o = new JsonObject();
            o.addProperty("board", b.uri);
            o.addProperty("title", b.title);
            o.addProperty("ws_board", b.nsfw ? 0 : 1);
            // Every board gets the same paging and limits here (15 per page, 10 pages, one file
            // size, bump and image limits), whereas 4chan's boards.json gives each board its own
            // values and also carries fields such as cooldowns and max_webm_filesize that this
            // stub leaves out.
            o.addProperty("per_page", 15);
            o.addProperty("pages", 10);
            o.addProperty("max_filesize", MAX_FILE_SIZE);
            o.addProperty("max_comment_chars", 2000);
            o.addProperty("bump_limit", 310);
            o.addProperty("image_limit", 150);
            o.addProperty("meta_description", Html.escape("\"/" + b.uri + "/ - " + b.title + "\" is 4chan's board for "
                    + b.description));
            if (b.flags) {
                o.addProperty("country_flags", 1);
                o.addProperty("user_ids", 1);
            }
            boards.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("boards", boards);
        return out;
    }

    private JsonArray catalogJson(Board b) {
        JsonArray pages = new JsonArray();
        List<ChanThread> threads = b.threads();
        synchronized (site) {
            for (int page = 0; page * 15 < threads.size(); page++) {
                JsonArray list = new JsonArray();
                for (ChanThread t : threads.subList(page * 15, Math.min(threads.size(), page * 15 + 15))) {
                    JsonObject op = postJson(b, t.op(), t);
                    int replies = t.replies();
                    int shown = Math.min(5, replies);
                    op.addProperty("omitted_posts", replies - shown);
                    int shownImages = 0;
                    JsonArray last = new JsonArray();
                    for (Post p : t.posts.subList(t.posts.size() - shown, t.posts.size())) {
                        last.add(postJson(b, p, null));
                        shownImages += p.files.size();
                    }
                    op.addProperty("omitted_images", t.images() - shownImages);
                    if (shown > 0) {
                        op.add("last_replies", last);
                    }
                    op.addProperty("last_modified", t.lastModified());
                    list.add(op);
                }
                JsonObject o = new JsonObject();
                o.addProperty("page", page + 1);
                o.add("threads", list);
                pages.add(o);
            }
        }
        return pages;
    }

    private JsonObject threadJson(ChanThread t) {
        JsonArray posts = new JsonArray();
        synchronized (site) {
            for (Post p : t.posts) {
                posts.add(postJson(t.board, p, p.resto == 0 ? t : null));
            }
        }
        JsonObject o = new JsonObject();
        o.add("posts", posts);
        return o;
    }

    /** A post in 4chan's JSON shape; thread is given for an OP. */
    private JsonObject postJson(Board b, Post p, ChanThread thread) {
        JsonObject o = new JsonObject();
        o.addProperty("no", p.no);
        o.addProperty("now", now(p.time));
        o.addProperty("name", p.name);
        if (!p.subject.isEmpty()) {
            o.addProperty("sub", Html.escape(p.subject));
        }
        if (!p.comment.isEmpty()) {
            o.addProperty("com", p.comment);
        }
        if (!p.files.isEmpty()) {
            Upload u = p.files.get(0);
            o.addProperty("filename", u.filename);
            o.addProperty("ext", u.ext);
            o.addProperty("w", u.w);
            o.addProperty("h", u.h);
            o.addProperty("tn_w", u.tnW);
            o.addProperty("tn_h", u.tnH);
            o.addProperty("tim", Long.parseLong(u.tim));
            o.addProperty("md5", u.md5Base64());
            o.addProperty("fsize", u.bytes.length);
            if (u.spoiler) {
                o.addProperty("spoiler", 1);
            }
        }
        o.addProperty("time", p.time);
        o.addProperty("resto", p.resto);
        if (b.flags) {
            o.addProperty("id", posterId(p));
            if (!p.trollCountry.isEmpty()) {
                o.addProperty("troll_country", p.trollCountry);
                o.addProperty("country_name", TROLL_FLAGS.getOrDefault(p.trollCountry, "Unknown"));
            } else {
                o.addProperty("country", p.country.isEmpty() ? "XX" : p.country);
                o.addProperty("country_name", p.countryName.isEmpty() ? "Unknown" : p.countryName);
            }
        }
        if (thread != null) {
            if (thread.sticky) {
                o.addProperty("sticky", 1);
            }
            if (thread.closed) {
                o.addProperty("closed", 1);
            }
            o.addProperty("semantic_url", Routes.slug(p.subject.isEmpty() ? p.text : p.subject));
            o.addProperty("replies", thread.replies());
            o.addProperty("images", thread.images());
            // Fixed at 1 in this stub, whereas 4chan's API gives the thread's number of distinct
            // posters in this field.
            o.addProperty("unique_ips", 1);
        }
        return o;
    }

    /** The thread-scoped poster id: the same poster (password) in the same thread gets the same id. */
    private static String posterId(Post p) {
        // Ids here come from the post's password and thread number, while 4chan bases its poster
        // ids on the poster's IP, so one sender using two passwords in a thread gets two ids in
        // this stub.
        return Integer.toHexString((p.password + "#" + p.threadNo()).hashCode() | 0x10000000).substring(0, 8);
    }

    private static String now(long time) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yy(EEE)HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return f.format(new Date(time * 1000));
    }

    private static Http.Response error(String message, Board b) {
        return Http.Response.html(200, "<!DOCTYPE html><html><head><title>4chan - Error</title></head><body>"
                + "<span id=\"errmsg\" style=\"color: red;\">" + Html.escape(message) + "</span><br><br>[<a href=\"//boards.4chan.org/"
                + (b == null ? "" : b.uri + "/") + "\">Return</a>]</body></html>");
    }

    private Http.Response post(Http.Request r, Board b) {
        if (b == null) {
            return error("Error: Invalid board.", null);
        }
        if (!"regist".equals(r.field("mode"))) {
            return error("Error: Invalid mode.", b);
        }
        String pass = r.cookies.get("pass_id");
        boolean passOk;
        boolean elsewhere;
        synchronized (site) {
            passOk = pass != null && site.passes.contains(pass);
            elsewhere = pass != null && site.passesElsewhere.contains(pass);
        }
        if (elsewhere) {
            // 4chan's wording, without "Error:" (the app tells this case apart by its text)
            return error("This 4chan Pass is currently in use by another IP. Please wait a while after you change IPs.", b);
        }
        if (!passOk) {
            String token = r.field("g-recaptcha-response", "");
            if (token.isEmpty()) {
                return error("Error: You forgot to solve the CAPTCHA. Please try again.", b);
            }
            if (!site.useToken(token)) {
                return error("Error: You seem to have mistyped the CAPTCHA. Please try again.", b);
            }
        }
        long resto = Routes.number(r.field("resto", "0"));
        Http.FilePart file = r.files.isEmpty() || r.files.get(0).bytes.length == 0 ? null : r.files.get(0);
        String com = r.field("com", "");
        if (resto != 0) {
            ChanThread t = b.thread(resto);
            if (t == null) {
                return error("Error: Specified thread does not exist.", b);
            }
            if (t.closed) {
                return error("Error: You cannot reply to this thread anymore.", b);
            }
            if (file == null && com.trim().isEmpty()) {
                return error("Error: No text entered.", b);
            }
        } else if (file == null) {
            return error("Error: No file selected.", b);
        }
        if (file != null && file.bytes.length > MAX_FILE_SIZE) {
            return error("Error: File too large.", b);
        }
        Site.PostInput in = new Site.PostInput();
        in.name = r.field("name", "");
        in.email = r.field("email", "");
        in.subject = resto == 0 ? r.field("sub", "") : "";
        in.text = com;
        in.password = r.field("pwd", "");
        String flag = r.field("flag", "0");
        if (b.flags && TROLL_FLAGS.containsKey(flag)) {
            in.trollCountry = flag;
        }
        if (file != null) {
            in.files.add(new Site.FileInput(file.filename, file.bytes, "on".equals(r.field("spoiler"))));
        }
        Post p = b.add(resto, in);
        String url = "https://boards.4chan.org/" + b.uri + "/thread/" + p.threadNo() + (resto == 0 ? "" : "#p" + p.no);
        return Http.Response.html(200, "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"1;URL=" + url
                + "\"><title>4chan - Post successful!</title></head><body><h1 style=\"text-align:center\">Post successful!</h1>"
                + "<!-- thread:" + resto + ",no:" + p.no + " --></body></html>");
    }

    private Http.Response delete(Http.Request r, Board b) {
        if (b == null) {
            return error("Error: Invalid board.", null);
        }
        String pwd = r.field("pwd", "");
        int deleted = 0;
        for (String[] f : r.fields) {
            if (!f[0].matches("\\d+") || !f[1].equals("delete")) {
                continue;
            }
            Post p = b.post(Long.parseLong(f[0]));
            if (p == null) {
                return error("Error: Cannot find the post " + f[0] + ".", b);
            }
            if (pwd.isEmpty() || !pwd.equals(p.password)) {
                return error("Error: Password incorrect.", b);
            }
            b.delete(p.no);
            deleted++;
        }
        if (deleted == 0) {
            return error("Error: No post selected.", b);
        }
        String res = r.field("res", "");
        String url = "https://boards.4chan.org/" + b.uri + "/" + (res.isEmpty() ? "" : "thread/" + res);
        return Http.Response.html(200, "<html><head><meta http-equiv=\"refresh\" content=\"0;URL=" + url
                + "\"><title>Updating index...</title></head><body>Updating index...</body></html>");
    }

    /** The Pass sign-in: refuses every token and PIN with 4chan's failure page; logout clears the cookie. */
    private Http.Response auth(Http.Request r) {
        String act = r.field("act", "");
        Http.Response resp;
        if (act.equals("logout")) {
            resp = Http.Response.html(200, "<!DOCTYPE html><html><head><title>4chan Pass - Logged Out</title></head><body>"
                    + "<span>You have been logged out.</span></body></html>");
        } else {
            String message = r.field("id", "").isEmpty() || r.field("pin", "").isEmpty()
                    ? "Error: You have left one or more fields blank."
                    : "Error: Incorrect Token or PIN.";
            resp = Http.Response.html(200, "<!DOCTYPE html><html><head><title>4chan Pass - Authentication Failed</title></head>"
                    + "<body><span style=\"font-size: 14pt; color: red;\">4chan Pass " + message
                    + " [<a href=\"https://www.4chan.org/pass\">Return</a>]</span></body></html>");
        }
        resp.header("Set-Cookie", "pass_id=0; Max-Age=0; Path=/; Domain=.4chan.org");
        return resp;
    }
}
