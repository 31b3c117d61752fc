// Stand-in for 420chan's servers (not a library): api.420chan.org JSON, boards.420chan.org posting tokens
// (/bunker/), taimaba.pl posting and images.
package standin.imageboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;

/** Answers the 420chan hosts as FourTwentyChan (Chan420Api) calls them. */
final class Chan420 implements Site.Handler {
    private final Site site;

    Chan420(Site site) {
        this.site = site;
    }

    @Override
    public Http.Response handle(Http.Request r) {
        String[] seg = Routes.segments(r.path);
        if (r.host.equals("api.420chan.org")) {
            if (r.path.equals("/boards.json")) {
                JsonArray boards = new JsonArray();
                for (Board b : site.boards()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("board", b.uri);
                    o.addProperty("title", Html.escape(b.title));
                    o.addProperty("nws_board", b.nsfw ? 1 : 0);
                    o.addProperty("display_order", boards.size());
                    boards.add(o);
                }
                JsonObject out = new JsonObject();
                out.add("boards", boards);
                return Http.Response.json(out.toString());
            }
            Board b = seg.length >= 2 ? site.board(seg[0]) : null;
            if (b != null && seg.length == 2 && seg[1].equals("catalog.json")) {
                return Http.Response.json(catalogJson(b).toString());
            }
            if (b != null && seg.length == 3 && seg[1].equals("res") && seg[2].endsWith(".json")) {
                ChanThread t = b.thread(Routes.number(seg[2].replace(".json", "")));
                if (t != null) {
                    JsonArray posts = new JsonArray();
                    synchronized (site) {
                        for (Post p : t.posts) {
                            posts.add(postJson(p, p.resto == 0 ? t : null));
                        }
                    }
                    JsonObject o = new JsonObject();
                    o.add("posts", posts);
                    return Http.Response.json(o.toString());
                }
            }
            return Http.Response.notFound(r.path);
        }
        if (r.path.equals("/bunker/") && r.method.equals("POST")) {
            // a posting token for the "fart" field of the next post
            String token = Site.randomString(32, "0123456789abcdef");
            synchronized (site) {
                site.tokens.add(token);
            }
            JsonObject o = new JsonObject();
            o.addProperty("response", token);
            return Http.Response.json(o.toString());
        }
        Board b = seg.length >= 2 ? site.board(seg[0]) : null;
        if (b != null && seg.length == 2 && seg[1].equals("taimaba.pl") && r.method.equals("POST")) {
            return post(r, b);
        }
        if (b != null && seg.length == 3 && (seg[1].equals("src") || seg[1].equals("thumb"))) {
            return Routes.image(site, r.path, seg[2], true);
        }
        return Http.Response.notFound(r.path);
    }

    private JsonArray catalogJson(Board b) {
        JsonArray pages = new JsonArray();
        List<ChanThread> threads = b.threads();
        synchronized (site) {
            for (int page = 0; page * 15 < threads.size(); page++) {
                JsonArray list = new JsonArray();
                for (ChanThread t : threads.subList(page * 15, Math.min(threads.size(), page * 15 + 15))) {
                    list.add(postJson(t.op(), t));
                }
                JsonObject o = new JsonObject();
                o.addProperty("page", page + 1);
                o.add("threads", list);
                pages.add(o);
            }
        }
        return pages;
    }

    /** 420chan's post JSON: like 4chan's, with the stored file name as both filename and tim. */
    private static JsonObject postJson(Post p, ChanThread t) {
        JsonObject o = new JsonObject();
        o.addProperty("no", p.no);
        o.addProperty("name", p.name);
        if (!p.subject.isEmpty()) {
            o.addProperty("sub", Html.escape(p.subject));
        }
        o.addProperty("com", p.comment);
        o.addProperty("time", p.time);
        o.addProperty("resto", p.resto);
        if (!p.files.isEmpty()) {
            Upload u = p.files.get(0);
            o.addProperty("filename", u.tim);
            o.addProperty("ext", u.ext);
            o.addProperty("tim", u.tim);
            o.addProperty("w", u.w);
            o.addProperty("h", u.h);
            o.addProperty("tn_w", u.tnW);
            o.addProperty("tn_h", u.tnH);
            o.addProperty("fsize", u.bytes.length);
            o.addProperty("md5", u.md5Base64());
        }
        if (t != null) {
            o.addProperty("replies", t.replies());
            o.addProperty("images", t.images());
            o.addProperty("sticky", t.sticky ? 1 : 0);
            o.addProperty("closed", t.closed ? 1 : 0);
            o.addProperty("last_modified", t.lastModified());
        }
        return o;
    }

    private static Http.Response error(String message) {
        return Http.Response.html(200, "<html><head><title>420chan - Error</title></head><body>"
                + "<div id=\"errormessage\"><h2>" + Html.escape(message) + "</h2><p>[<a href=\"javascript:history.go(-1)\">Return</a>]</p></div></body></html>");
    }

    private Http.Response post(Http.Request r, Board b) {
        if (!"post".equals(r.field("task"))) {
            return error("Error: Invalid task.");
        }
        if (!b.uri.equals(r.field("board", ""))) {
            return error("Error: Invalid board.");
        }
        String token = r.field("fart", "");
        if (token.isEmpty()) {
            return error("Error: Missing posting token.");
        }
        if (!site.useToken(token)) {
            return error("Error: Invalid or expired posting token.");
        }
        long parent = r.field("parent") == null ? 0 : Routes.number(r.field("parent"));
        Http.FilePart file = r.files.isEmpty() || r.files.get(0).bytes.length == 0 ? null : r.files.get(0);
        String comment = r.field("field4", "");
        if (parent != 0) {
            ChanThread t = b.thread(parent);
            if (t == null) {
                return error("Error: Thread does not exist.");
            }
            if (t.closed) {
                return error("Error: This thread is closed.");
            }
        } else if (file == null) {
            return error("Error: No file selected.");
        }
        if (file == null && comment.trim().isEmpty()) {
            return error("Error: No comment entered.");
        }
        Site.PostInput in = new Site.PostInput();
        in.name = r.field("field1", "");
        in.subject = parent == 0 ? r.field("field3", "") : "";
        in.text = comment;
        in.password = r.field("password", "");
        if (file != null) {
            in.files.add(new Site.FileInput(file.filename, file.bytes, false));
        }
        Post p = b.add(parent, in);
        return Http.Response.html(200, "<html><head><meta http-equiv=\"refresh\" content=\"0;url=/" + b.uri + "/res/"
                + p.threadNo() + ".php#" + p.no + "\"><title>420chan</title></head><body><p>Post No." + p.no
                + " successful. Updating pages...</p></body></html>");
    }
}
