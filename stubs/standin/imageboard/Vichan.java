// Stand-in for vichan-based imageboards (not a library): 8chan (8ch.net, sys.8ch.net, media.8ch.net) and the
// Lainchan-style sites (lainchan.org, wizchan.org, samachan.org): JSON, board and thread HTML with the post form,
// post.php posting and deleting, 8chan's captcha entrypoint, images.
package standin.imageboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Answers a vichan-style site as EightChan, VichanApi/Lainchan, WizchanSite and SamachanSite call it. */
final class Vichan implements Site.Handler {
    private static final int PER_PAGE = 10;
    private final Site site;
    private final boolean eight;

    Vichan(Site site) {
        this.site = site;
        this.eight = site.style == Site.Style.EIGHTCHAN;
    }

    @Override
    public Http.Response handle(Http.Request r) throws Exception {
        String[] seg = Routes.segments(r.path);
        String path = r.path;
        if (path.equals("/post.php") && r.method.equals("POST")) {
            return r.field("delete") != null ? delete(r) : post(r);
        }
        if (eight && path.equals("/boards.json")) {
            return Http.Response.json(boardsJson().toString());
        }
        if (eight && path.equals("/settings.php")) {
            Board b = site.board(r.field("board", ""));
            if (b == null) {
                return Http.Response.notFound(path);
            }
            JsonObject o = new JsonObject();
            o.addProperty("title", b.title);
            o.addProperty("subtitle", b.description);
            o.addProperty("new_thread_capt", b.captcha);
            o.addProperty("max_images", 5);
            return Http.Response.json(o.toString());
        }
        if (eight && path.equals("/8chan-captcha/entrypoint.php")) {
            return captchaEntrypoint(r);
        }
        if (path.equals("/dnsbls_bypass.php") || path.equals("/report.php")) {
            return Http.Response.html(200, "<!doctype html><html><head><title>" + site.name + "</title></head><body><h1>"
                    + Html.escape(path.substring(1)) + "</h1></body></html>");
        }
        if (seg.length == 0 || path.equals("/index.html")) {
            return Http.Response.html(200, frontPage());
        }
        if (seg[0].equals("static")) {
            return Routes.staticImage(path);
        }
        if (seg[0].equals("file_store")) {
            return Routes.image(site, path, seg[seg.length - 1], false);
        }
        Board b = site.board(seg[0]);
        if (b == null) {
            return Http.Response.notFound(path);
        }
        if (seg.length == 1 || (seg.length == 2 && seg[1].equals("index.html"))) {
            return Http.Response.html(200, page(b, null));
        }
        if (seg.length == 2 && seg[1].equals("catalog.json")) {
            return Http.Response.json(catalogJson(b).toString());
        }
        if (seg.length == 3 && seg[1].equals("res")) {
            String name = seg[2];
            long no = Routes.number(name.replaceAll("\\.(json|html)$", ""));
            ChanThread t = b.thread(no);
            if (t == null) {
                return Http.Response.notFound(path);
            }
            if (name.endsWith(".json")) {
                return Http.Response.json(threadJson(t).toString());
            }
            if (name.endsWith(".html")) {
                return Http.Response.html(200, page(b, t));
            }
        }
        if (seg.length == 3 && (seg[1].equals("src") || seg[1].equals("thumb"))) {
            return Routes.image(site, path, seg[2], false);
        }
        return Http.Response.notFound(path);
    }

    private JsonArray boardsJson() {
        JsonArray out = new JsonArray();
        for (Board b : site.boards()) {
            JsonObject o = new JsonObject();
            o.addProperty("uri", b.uri);
            o.addProperty("title", b.title);
            o.addProperty("subtitle", b.description);
            o.addProperty("sfw", b.nsfw ? "0" : "1");
            o.addProperty("indexed", "1");
            o.addProperty("posts_total", Long.toString(b.nextNo - 1));
            out.add(o);
        }
        return out;
    }

    private JsonArray catalogJson(Board b) {
        JsonArray pages = new JsonArray();
        List<ChanThread> threads = b.threads();
        synchronized (site) {
            for (int page = 0; page * PER_PAGE < threads.size(); page++) {
                JsonArray list = new JsonArray();
                for (ChanThread t : threads.subList(page * PER_PAGE, Math.min(threads.size(), page * PER_PAGE + PER_PAGE))) {
                    list.add(postJson(t.op(), t));
                }
                JsonObject o = new JsonObject();
                o.addProperty("page", page);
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
                posts.add(postJson(p, p.resto == 0 ? t : null));
            }
        }
        JsonObject o = new JsonObject();
        o.add("posts", posts);
        return o;
    }

    private JsonObject postJson(Post p, ChanThread thread) {
        JsonObject o = new JsonObject();
        o.addProperty("no", p.no);
        if (!p.subject.isEmpty()) {
            o.addProperty("sub", Html.escape(p.subject));
        }
        o.addProperty("com", p.comment);
        o.addProperty("name", p.name);
        o.addProperty("time", p.time);
        if (thread != null) {
            o.addProperty("omitted_posts", Math.max(0, thread.replies() - 5));
            o.addProperty("omitted_images", 0);
            o.addProperty("replies", thread.replies());
            o.addProperty("images", thread.images());
            o.addProperty("sticky", thread.sticky ? 1 : 0);
            o.addProperty("locked", thread.closed ? 1 : 0);
            o.addProperty("cyclical", "0");
            o.addProperty("last_modified", thread.lastModified());
        }
        java.util.regex.Matcher yt = java.util.regex.Pattern.compile("(?:v=|youtu\\.be/)([\\w-]{6,})").matcher(p.embed);
        if (yt.find()) {
            // vichan's YouTube embed: a link to the video around its thumbnail
            String id = yt.group(1);
            o.addProperty("embed", "<div class=\"video-container\" data-video=\"" + id + "\"><a href=\"https://youtu.be/"
                    + id + "\" target=\"_blank\" class=\"file\"><img style=\"width:255px;height:190px;\" src=\"//img.youtube.com/vi/"
                    + id + "/0.jpg\" class=\"post-image\"/></a></div>");
        }
        if (!p.files.isEmpty()) {
            fileJson(o, p.files.get(0));
            if (p.files.size() > 1) {
                JsonArray extra = new JsonArray();
                for (Upload u : p.files.subList(1, p.files.size())) {
                    JsonObject e = new JsonObject();
                    fileJson(e, u);
                    extra.add(e);
                }
                o.add("extra_files", extra);
            }
        }
        o.addProperty("resto", p.resto);
        return o;
    }

    private static void fileJson(JsonObject o, Upload u) {
        o.addProperty("tn_h", u.tnH);
        o.addProperty("tn_w", u.tnW);
        o.addProperty("h", u.h);
        o.addProperty("w", u.w);
        o.addProperty("fsize", u.bytes.length);
        o.addProperty("filename", u.filename);
        o.addProperty("ext", u.ext);
        o.addProperty("tim", u.tim);
        o.addProperty("md5", u.md5Base64());
        if (u.spoiler) {
            o.addProperty("spoiler", 1);
        }
    }

    private String boardList() {
        StringBuilder b = new StringBuilder("<div class=\"boardlist\"><span class=\"sub\" data-description=\"0\">[ ");
        List<Board> boards = site.boards();
        for (int i = 0; i < boards.size(); i++) {
            Board x = boards.get(i);
            b.append(i > 0 ? " / " : "").append("<a href=\"/").append(x.uri).append("/index.html\" title=\"")
                    .append(Html.escape(x.title)).append("\">").append(Html.escape(x.uri)).append("</a>");
        }
        return b.append(" ]</span> <span class=\"sub\" data-description=\"1\">[ <a href=\"/\">Home</a> ]</span></div>")
                .toString();
    }

    private String frontPage() {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + Html.escape(site.name) + "</title></head><body>"
                + boardList() + "<header><h1>" + Html.escape(site.name) + "</h1></header></body></html>";
    }

    /** A board index (thread null) or a thread page: the board list, header, post form and posts. */
    private String page(Board b, ChanThread thread) {
        StringBuilder h = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>/")
                .append(Html.escape(b.uri)).append("/ - ").append(Html.escape(b.title)).append("</title></head><body>")
                .append(boardList()).append("<header><h1>/").append(Html.escape(b.uri)).append("/ - ")
                .append(Html.escape(b.title)).append("</h1><div class=\"subtitle\">").append(Html.escape(b.description))
                .append("</div></header>");
        h.append("<form name=\"post\" enctype=\"multipart/form-data\" action=\"/post.php\" method=\"post\">");
        h.append(hidden("board", b.uri));
        if (thread != null) {
            h.append(hidden("thread", Long.toString(thread.no())));
        }
        if (site.antibot) {
            // vichan's anti-bot fields: a hash naming random hidden inputs that a post must send back
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put(Site.randomString(8, "abcdefghijklmnopqrstuvwxyz"), Site.randomString(12, "0123456789abcdef"));
            String invisible = Site.randomString(9, "abcdefghijklmnopqrstuvwxyz");
            fields.put(invisible, "");
            String hash = Site.randomString(40, "0123456789abcdef");
            synchronized (site) {
                site.antibotForms.put(hash, fields);
            }
            for (Map.Entry<String, String> f : fields.entrySet()) {
                h.append(f.getKey().equals(invisible)
                        ? "<input type=\"text\" name=\"" + invisible + "\" value=\"\" style=\"display:none\">"
                        : hidden(f.getKey(), f.getValue()));
            }
            h.append(hidden("hash", hash));
        }
        h.append("<table><tr><th>Name</th><td><input type=\"text\" name=\"name\" size=\"25\" maxlength=\"35\"></td></tr>")
                .append("<tr><th>Email</th><td><input type=\"text\" name=\"email\" size=\"25\"></td></tr>");
        if (thread == null) {
            h.append("<tr><th>Subject</th><td><input type=\"text\" name=\"subject\" size=\"25\"></td></tr>");
        }
        h.append("<tr><th>Comment</th><td><textarea name=\"body\" id=\"body\" rows=\"5\" cols=\"35\"></textarea>")
                .append("<input type=\"submit\" name=\"post\" value=\"").append(thread == null ? "New Topic" : "New Reply")
                .append("\"></td></tr>");
        if (b.captcha && !eight) {
            String cookie = Site.randomString(20, "abcdefghijklmnopqrstuvwxyz");
            String answer = Site.randomString(6, "abcdefghijklmnopqrstuvwxyz");
            synchronized (site) {
                site.captchas.put(cookie, answer);
            }
            h.append("<tr><th>Verification</th><td><input class=\"captcha_text\" type=\"text\" name=\"captcha_text\">")
                    .append(hidden("captcha_cookie", cookie)).append("<div class=\"captcha_html\">")
                    .append(captchaImage()).append("</div></td></tr>");
        }
        h.append("<tr><th>File</th><td><input type=\"file\" name=\"file\"></td></tr>")
                .append("<tr><th>Password</th><td><input type=\"text\" name=\"password\" size=\"12\"></td></tr></table></form><hr>");
        h.append("<form name=\"postcontrols\" action=\"/post.php\" method=\"post\">").append(hidden("board", b.uri));
        List<ChanThread> threads = new ArrayList<>();
        if (thread != null) {
            threads.add(thread);
        } else {
            threads.addAll(b.threads());
        }
        synchronized (site) {
            for (ChanThread t : threads) {
                h.append("<div class=\"thread\" id=\"thread_").append(t.no()).append("\">");
                List<Post> posts = t.posts;
                if (thread == null && posts.size() > 6) {
                    posts = new ArrayList<>(posts.subList(0, 1));
                    posts.addAll(t.posts.subList(t.posts.size() - 5, t.posts.size()));
                }
                for (Post p : posts) {
                    h.append(postHtml(b, t, p));
                }
                h.append("</div><hr>");
            }
        }
        h.append("<div class=\"delete\">Password <input type=\"password\" name=\"password\" size=\"12\">")
                .append("<input type=\"submit\" name=\"delete\" value=\"Delete\"></div></form></body></html>");
        return h.toString();
    }

    private String postHtml(Board b, ChanThread t, Post p) {
        StringBuilder h = new StringBuilder("<div class=\"post ").append(p.resto == 0 ? "op" : "reply")
                .append("\" id=\"").append(p.resto == 0 ? "op_" : "reply_").append(p.no).append("\"><p class=\"intro\">")
                .append("<input type=\"checkbox\" class=\"delete\" name=\"delete_").append(p.no).append("\">");
        if (!p.subject.isEmpty()) {
            h.append("<span class=\"subject\">").append(Html.escape(p.subject)).append("</span> ");
        }
        h.append("<span class=\"name\">").append(Html.escape(p.name)).append("</span> <a class=\"post_no\" href=\"/")
                .append(b.uri).append("/res/").append(t.no()).append(".html#").append(p.no).append("\">No.")
                .append(p.no).append("</a></p>");
        for (Upload u : p.files) {
            h.append("<div class=\"file\"><a href=\"/").append(b.uri).append("/src/").append(u.tim).append(u.ext)
                    .append("\"><img class=\"post-image\" src=\"/").append(b.uri).append("/thumb/").append(u.tim)
                    .append(".png\" width=\"").append(u.tnW).append("\" height=\"").append(u.tnH).append("\"></a></div>");
        }
        return h.append("<div class=\"body\">").append(p.comment).append("</div></div>").toString();
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + Html.escape(name) + "\" value=\"" + Html.escape(value) + "\">";
    }

    private static String captchaImage() {
        return "<image src=\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(Images.generate(150, 50, 0xd0d0d0)) + "\">";
    }

    /** 8chan's captcha: a new cookie whose answer is drawn from the letters in extra. */
    private Http.Response captchaEntrypoint(Http.Request r) {
        if (!"get".equals(r.field("mode"))) {
            return Http.Response.json("{\"error\":\"unknown mode\"}");
        }
        String extra = r.field("extra", "");
        String cookie = Site.randomString(20, "abcdefghijklmnopqrstuvwxyz");
        String answer = Site.randomString(6, extra.isEmpty() ? "abcdefghijklmnopqrstuvwxyz" : extra);
        synchronized (site) {
            site.captchas.put(cookie, answer);
        }
        JsonObject o = new JsonObject();
        o.addProperty("cookie", cookie);
        o.addProperty("captchahtml", captchaImage());
        o.addProperty("expires_in", 120);
        return Http.Response.json(o.toString());
    }

    private boolean captchaSolved(Http.Request r) {
        String cookie = r.field("captcha_cookie", "");
        String text = r.field("captcha_text", "");
        String expected;
        synchronized (site) {
            expected = site.captchas.remove(cookie);
        }
        return expected != null && expected.equalsIgnoreCase(text.trim());
    }

    private static Http.Response error(String message, boolean json) {
        if (json) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return Http.Response.json(o.toString());
        }
        return Http.Response.html(200, "<!doctype html><html><head><meta charset=\"utf-8\"><title>Error</title></head><body>"
                + "<header><h1>Error</h1><div class=\"subtitle\">An error has occured.</div></header>"
                + "<div style=\"text-align:center\"><h2>" + Html.escape(message) + "</h2>"
                + "<p><a href=\"javascript:window.history.back()\">Go back</a>.</p></div></body></html>");
    }

    /**
     * Only checks the board, the anti-bot fields, the captcha, the thread's state, and that a post
     * has a file, embed or text. vichan's post.php also enforces bans, flood limits and allowed
     * file types, which this stub never checks.
     */
    private Http.Response post(Http.Request r) throws Exception {
        boolean json = r.field("json_response") != null;
        Board b = site.board(r.field("board", ""));
        if (b == null || r.field("board", "").isEmpty()) {
            return error("Invalid board!", json);
        }
        if (site.antibot) {
            Map<String, String> expected;
            synchronized (site) {
                expected = site.antibotForms.get(r.field("hash", ""));
            }
            boolean ok = expected != null;
            if (ok) {
                for (Map.Entry<String, String> f : expected.entrySet()) {
                    ok &= f.getValue().equals(r.field(f.getKey()));
                }
            }
            if (!ok) {
                return error("Your request looks automated; Post discarded.", json);
            }
        }
        String threadField = r.field("thread");
        long thread = threadField == null ? 0 : Routes.number(threadField);
        if (b.captcha && (!eight || thread == 0) && !captchaSolved(r)) {
            return error(eight ? "You seem to have mistyped the verification." : "You seem to have mistyped the captcha.", json);
        }
        ChanThread t = null;
        if (thread != 0) {
            t = b.thread(thread);
            if (t == null) {
                return error("Thread specified does not exist.", json);
            }
            if (t.closed) {
                return error("Thread locked. You may not reply at this time.", json);
            }
        }
        List<Http.FilePart> files = new ArrayList<>();
        for (Http.FilePart f : r.files) {
            if (f.bytes.length > 0 && f.field != null && f.field.matches("file\\d*") && files.size() < 5) {
                files.add(f);
            }
        }
        String body = r.field("body", "");
        String embed = r.field("embed", "").trim();
        if (t == null && files.isEmpty() && embed.isEmpty()) {
            return error("You must upload an image.", json);
        }
        if (body.trim().isEmpty() && files.isEmpty() && embed.isEmpty()) {
            return error("The body was too short or empty.", json);
        }
        Site.PostInput in = new Site.PostInput();
        in.name = r.field("name", "");
        in.email = r.field("email", "");
        in.subject = r.field("subject", "");
        in.text = body;
        in.password = r.field("password", "");
        in.embed = embed;
        for (Http.FilePart f : files) {
            in.files.add(new Site.FileInput(f.filename, f.bytes, r.field("spoiler") != null));
        }
        Post p = b.add(thread, in);
        String redirect = new URI(null, null, "/" + b.uri + "/res/" + p.threadNo() + ".html", t == null ? null
                : Long.toString(p.no)).toASCIIString();
        if (json) {
            JsonObject o = new JsonObject();
            o.addProperty("redirect", redirect);
            o.addProperty("noko", false);
            o.addProperty("id", Long.toString(p.no));
            return Http.Response.json(o.toString());
        }
        return Http.Response.redirect(303, redirect);
    }

    private Http.Response delete(Http.Request r) throws Exception {
        boolean json = r.field("json_response") != null;
        Board b = site.board(r.field("board", ""));
        if (b == null || r.field("board", "").isEmpty()) {
            return error("Invalid board!", json);
        }
        List<Long> numbers = new ArrayList<>();
        for (String[] f : r.fields) {
            if (f[0].matches("delete_\\d+")) {
                numbers.add(Long.parseLong(f[0].substring(7)));
            }
        }
        if (numbers.isEmpty()) {
            return error("You haven't selected anything to delete.", json);
        }
        String password = r.field("password", "");
        for (long no : numbers) {
            Post p = b.post(no);
            if (p == null) {
                continue;
            }
            if (password.isEmpty() || !password.equals(p.password)) {
                return error("Wrong password…", json);
            }
            b.delete(no);
        }
        if (json) {
            return Http.Response.json("{\"success\":true}");
        }
        return Http.Response.redirect(303, new URI(null, null, "/" + b.uri + "/index.html", null).toASCIIString());
    }
}
