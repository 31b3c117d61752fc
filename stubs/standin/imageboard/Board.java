// Stand-in for an imageboard's board (not a library): its threads and posts, numbered from the data file's first.
package standin.imageboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A board of a site. Every accessor locks the site, so tests may read while the server writes. */
public final class Board {
    public final Site site;
    /** The board's name without slashes, e.g. "g" or "λ". */
    public final String uri;
    public final String title;
    public final String description;
    public final boolean nsfw;
    /** 8chan: new threads need the board's captcha; Lainchan-style: every post needs a captcha. */
    public final boolean captcha;
    /** 4chan: country flags (and troll flags) and poster ids, like /pol/. */
    public final boolean flags;
    public final List<String> aliases;
    final Map<Long, ChanThread> threads = new LinkedHashMap<>();
    final Map<Long, Post> posts = new LinkedHashMap<>();
    long nextNo;

    Board(Site site, String uri, String title, String description, boolean nsfw, boolean captcha,
            boolean flags, List<String> aliases, long first) {
        this.site = site;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.nsfw = nsfw;
        this.captcha = captcha;
        this.flags = flags;
        this.aliases = aliases;
        this.nextNo = first;
    }

    public ChanThread thread(long no) {
        synchronized (site) {
            return threads.get(no);
        }
    }

    public Post post(long no) {
        synchronized (site) {
            return posts.get(no);
        }
    }

    /** Threads in catalog order: stickies first, then the latest bump first. */
    public List<ChanThread> threads() {
        synchronized (site) {
            List<ChanThread> list = new ArrayList<>(threads.values());
            list.sort(Comparator.comparing((ChanThread t) -> !t.sticky).thenComparing(t -> -t.bumped)
                    .thenComparing(t -> -t.no()));
            return list;
        }
    }

    /** Stores a post; resto 0 starts a thread. The caller has checked that a replied-to thread exists. */
    Post add(long resto, Site.PostInput in) {
        synchronized (site) {
            long no = nextNo++;
            long time = in.time > 0 ? in.time : Site.nowMillis() / 1000;
            String comment = Html.format(this, resto == 0 ? no : resto, in.text);
            Post post = new Post(no, resto, time, in.name.isEmpty() ? "Anonymous" : in.name, in.email,
                    in.subject, in.text, comment, in.password, in.country, in.countryName, in.trollCountry);
            post.embed = in.embed;
            for (Site.FileInput f : in.files) {
                Upload u = site.storeUpload(f.filename, f.bytes, f.spoiler);
                u.fitThumbnail(resto == 0 ? 250 : 125);
                post.files.add(u);
            }
            posts.put(no, post);
            if (resto == 0) {
                threads.put(no, new ChanThread(this, post));
            } else {
                ChanThread t = threads.get(resto);
                t.posts.add(post);
                if (!in.email.equalsIgnoreCase("sage")) {
                    t.bumped = Math.max(t.bumped, time);
                }
            }
            return post;
        }
    }

    /** Deletes a post; deleting an OP deletes its thread. Returns false when there is no such post. */
    boolean delete(long no) {
        synchronized (site) {
            Post p = posts.get(no);
            if (p == null) {
                return false;
            }
            if (p.resto == 0) {
                ChanThread t = threads.remove(no);
                for (Post q : t.posts) {
                    posts.remove(q.no);
                }
            } else {
                posts.remove(no);
                ChanThread t = threads.get(p.resto);
                if (t != null) {
                    t.posts.remove(p);
                }
            }
            return true;
        }
    }

    @Override
    public String toString() {
        return site.name + " /" + uri + "/ - " + title;
    }
}
