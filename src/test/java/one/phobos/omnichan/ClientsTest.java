/*
 * These tests call each site's ChanClient directly against TestServer: board lists and titles,
 * catalog and thread parsing, thumbnail and image URLs fetched over OkHttp, posting with and
 * without captcha answers, and deleting with right and wrong passwords. fetch calls return their
 * results directly. makePost and deletePost answer through EventBus, where Events gathers the
 * answers and posted() and deleted() wait for and take the oldest. setUp registers the collector
 * and tearDown unregisters it, so each test sees only its own answers.
 */
package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import one.phobos.omnichan.activities.ImageData;
import one.phobos.omnichan.api.ChanApi;
import one.phobos.omnichan.api.ChanClient;
import one.phobos.omnichan.api.FourTwentyChan;
import one.phobos.omnichan.api.Lainchan;
import one.phobos.omnichan.api.EightChan;
import one.phobos.omnichan.api.SamachanSite;
import one.phobos.omnichan.api.WizchanSite;
import one.phobos.omnichan.event.ErrorResult;
import one.phobos.omnichan.event.NetworkError;
import one.phobos.omnichan.event.ThreadRequest;
import one.phobos.omnichan.models.ChanBoard;
import one.phobos.omnichan.models.NewPost;
import one.phobos.omnichan.models.Post;
import one.phobos.omnichan.models.QuoteLink;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.imageboard.ImageboardServer;

/** Each site's client against the stand-in imageboard: what it requests and how it reads the answers, errors included. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    /** Collects what the clients post on the EventBus. */
    public static final class Events {
        /**
         * Copy-on-write lists let the bus deliver from other threads while the test thread polls
         * and removes.
         */
        final List<ThreadRequest> done = new CopyOnWriteArrayList<>();
        final List<ErrorResult> results = new CopyOnWriteArrayList<>();
        final List<NetworkError> errors = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(NetworkError e) {
            errors.add(e);
        }

        @Subscribe
        public void on(ThreadRequest e) {
            // Only ThreadRequest events with code 101 count as a post's answer.
            if (e.getCode() == 101) {
                done.add(e);
            }
        }

        @Subscribe
        public void on(ErrorResult e) {
            results.add(e);
        }
    }

    private ImageboardServer server;
    private Context ctx;
    private final Events events = new Events();

    @Before
    public void setUp() {
        server = TestServer.start();
        ctx = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    private ThreadRequest posted() {
        TestSupport.waitUntil("the post's answer", () -> !events.done.isEmpty());
        // Taking the oldest answer keeps consecutive posts paired with their own results.
        return events.done.remove(0);
    }

    private ErrorResult deleted() {
        TestSupport.waitUntil("the delete's answer", () -> !events.results.isEmpty() || !events.done.isEmpty());
        // A client may answer a delete with an ErrorResult or with a ThreadRequest. In the second
        // case, its error is wrapped as a failed ErrorResult so callers read both the same way.
        return events.results.isEmpty() ? new ErrorResult(false, events.done.remove(0).getError()) : events.results.remove(0);
    }

    /** Fetches a URL the way Glide does (OkHttp through the JVM's proxy). */
    private static byte[] get(String url) throws Exception {
        // try-with-resources closes the response; any status other than 200 fails with the URL as
        // the message.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(url, 200, r.code());
            return r.body().bytes();
        }
    }

    /** Fetches an image and keeps it as a file to upload. */
    private ImageData download(String url, String name) throws Exception {
        // The file goes into the app's cache directory under the given name, replacing any earlier
        // file of that name.
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(get(url));
        }
        return new ImageData(f, name);
    }

    private static List<ImageData> one(ImageData image) {
        return Collections.singletonList(image);
    }

    private static Post find(List<Post> posts, String no) {
        for (Post p : posts) {
            if (p.getNo().equals(no)) {
                return p;
            }
        }
        // A missing number fails the test with that number rather than returning null.
        throw new AssertionError("no post " + no);
    }

    @Test
    public void fourChan() throws Exception {
        ChanClient api = ChanApi.Companion;
        assertEquals("Animals & Nature", api.fetchBoardTitle("an"));
        // An unknown board yields a null title.
        assertNull(api.fetchBoardTitle("zz"));
        List<ChanBoard> boards = api.getBoards();
        assertTrue(boards.contains(new ChanBoard("pol", "Politically Incorrect",
                "\"/pol/ - Politically Incorrect\" is 4chan's board for discussion of news and politics.", false)));

        Post cats = find(api.fetchCatalog("/an/", ctx), "1000");
        assertEquals("Cat thread", cats.getSubject());
        assertEquals("https://i.4cdn.org/an/" + cats.getTim() + "s.jpg", cats.getThumbnail_string());
        ImageData image = download(cats.getImage_string(), "cat.png");
        get(cats.getThumbnail_string());

        // A missing thread yields an empty list and posts a NetworkError carrying the server's
        // message.
        assertTrue(api.fetchThread("/an/", "99999", ctx).isEmpty());
        assertEquals("404 page not found", events.errors.get(0).getMessage());
        List<Post> thread = api.fetchThread("/an/", "1002", ctx);
        Spanned comment = (Spanned) thread.get(0).getFormattedComment();
        assertEquals("Dogs are better.\n>>1001 is in the cat thread\n>>>/g/4000", comment.toString());
        // The two quotes, ">>1001" and ">>>/g/4000", become clickable spans, and no QuoteLink
        // spans remain in the text.
        assertEquals(2, comment.getSpans(0, comment.length(), ClickableSpan.class).length);
        assertEquals(0, comment.getSpans(0, comment.length(), QuoteLink.class).length);

        // posting needs the reCAPTCHA token; the server names the missing one
        NewPost reply = new NewPost("1000", "", "", "", ">>1001\nclient test", "/an/", "", "", 0);
        // With an empty captcha token, the server's error text comes back as the post's error.
        api.makePost(reply, "", "", Collections.singletonList(image), true, null);
        assertEquals("Error: You forgot to solve the CAPTCHA. Please try again.", posted().getError());
        api.makePost(reply, "", server.recaptchaToken(), Collections.singletonList(image), true, null);
        ThreadRequest ok = posted();
        assertEquals("", ok.getError());
        // For a successful post, getThreadId holds the new post's number, which finds it on the
        // server.
        standin.imageboard.Post stored = server.site("4chan").board("an").post(Long.parseLong(ok.getThreadId()));
        assertEquals(">>1001\nclient test", stored.text);
        assertEquals(ok.getPassword(), stored.password);
        assertEquals(1, stored.files().size());
        Post mine = find(api.fetchThread("/an/", "1000", ctx), ok.getThreadId());
        // The ">>1001" in the text is parsed into the post's repliesTo list.
        assertTrue(mine.getRepliesTo().contains("1001"));

        api.deletePost("/an/", "1000", ok.getThreadId(), "wrong");
        ErrorResult refused = deleted();
        assertFalse(refused.getSuccess());
        assertEquals("Error: Password incorrect.", refused.getError());
        api.deletePost("/an/", "1000", ok.getThreadId(), ok.getPassword());
        assertTrue(deleted().getSuccess());
        // After a delete with the right password, the server no longer has the post.
        assertNull(server.site("4chan").board("an").post(Long.parseLong(ok.getThreadId())));

        assertEquals(new kotlin.Pair<>("", "Error: Incorrect Token or PIN."), ChanApi.Companion.login("token", "123456"));
    }

    @Test
    public void eightChan() throws Exception {
        ChanClient api = EightChan.Companion;
        assertEquals("Omnichan", api.fetchBoardTitle("omnichan"));
        assertNull(api.fetchBoardTitle("zz"));
        assertTrue(api.getBoards().contains(new ChanBoard("b", "Random", "Random", false)));
        Post welcome = find(api.fetchCatalog("/omnichan/", ctx), "1");
        // Catalog thumbnails are built from the post's tim with a .png suffix.
        assertEquals("https://media.8ch.net/file_store/thumb/" + welcome.getTim() + ".png", welcome.getThumbnail_string());
        List<Post> thread = api.fetchThread("/omnichan/", "1", ctx);
        Post video = find(thread, "5");
        // For a video post, the image URL is the video's preview picture.
        assertEquals("https://img.youtube.com/vi/dQw4w9WgXcQ/0.jpg", video.getImage_string());
        get(video.getThumbnail_string());
        Post two = find(thread, "4");
        assertEquals(1, two.getExtra_files().size());
        get(two.getExtra_files().get(0).getThumbnail_string());
        ImageData image = download(two.getImage_string(), "first.png");

        // a new thread on /b/ needs the board's captcha, fetched as EightChanCaptchaFragment does
        NewPost op = new NewPost("index", "", "client thread", "", "new thread", "/b/", "", "", 0);
        api.makePost(op, "", "", one(image), true, null);
        // A new thread without a captcha answer is refused with "verification".
        assertEquals("verification", posted().getError());
        // The captcha is fetched as JSON, and its cookie plus "_" plus the server's answer for
        // that cookie forms the token.
        JSONObject captcha = new JSONObject(new String(get(
                "https://8ch.net/8chan-captcha/entrypoint.php?mode=get&extra=abcdefghijklmnopqrstuvwxyz"), "UTF-8"));
        String cookie = captcha.getString("cookie");
        api.makePost(op, "", cookie + "_" + server.captchaAnswer(cookie), one(image), true, null);
        ThreadRequest ok = posted();
        assertEquals("", ok.getError());
        assertEquals("client thread", server.site("8chan").board("b").thread(Long.parseLong(ok.getThreadId())).op().subject);
        // A reply to a thread that does not exist reports the server's error; no images are sent.
        api.makePost(new NewPost("999", "", "", "", "reply", "/b/", "", "", 0), "", "", null, true, null);
        assertEquals("Error: Thread specified does not exist.", posted().getError());

        // The new thread's own post is deleted, so the thread number is passed as both thread and
        // post.
        api.deletePost("/b/", ok.getThreadId(), ok.getThreadId(), "wrong");
        assertEquals("Wrong password…", deleted().getError());
        api.deletePost("/b/", ok.getThreadId(), ok.getThreadId(), ok.getPassword());
        assertTrue(deleted().getSuccess());
        assertNull(server.site("8chan").board("b").thread(Long.parseLong(ok.getThreadId())));
    }

    @Test
    public void fourTwentyChan() throws Exception {
        ChanClient api = FourTwentyChan.Chan420Api;
        assertEquals("Cannabis Discussion", api.fetchBoardTitle("weed"));
        // This client reports no board description, hence the null.
        assertTrue(api.getBoards().contains(new ChanBoard("b", "Random & Stuff", null, false)));
        assertEquals("Strains", find(api.fetchCatalog("/weed/", ctx), "102").getSubject());
        Post op = find(api.fetchThread("/weed/", "100", ctx), "100");
        assertEquals("https://boards.420chan.org/weed/thumb/" + op.getTim() + "s.jpg", op.getThumbnail_string());
        get(op.getThumbnail_string());
        ImageData image = download(op.getImage_string(), "plant.png");

        api.makePost(new NewPost("100", "", "", "", ">>101 client reply", "/weed/", "", "", 0), "", "", one(image), true, null);
        ThreadRequest ok = posted();
        assertEquals("", ok.getError());
        List<standin.imageboard.Post> posts = server.site("420chan").board("weed").thread(100).posts();
        standin.imageboard.Post mine = posts.get(posts.size() - 1);
        assertEquals(">>101 client reply", mine.text);
        assertEquals(1, mine.files().size());
        api.makePost(new NewPost("99999", "", "", "", "reply", "/weed/", "", "", 0), "", "", null, true, null);
        assertEquals("Error: Thread does not exist.", posted().getError());
        api.deletePost("/weed/", "100", Long.toString(mine.no), "");
        // Deleting is unsupported; the refusal comes back as a ThreadRequest error, read with
        // posted().
        assertEquals("420Chan doesn't support deleting posts, sorry!", posted().getError());
    }

    /** The Lainchan-style cycle: board list, title, catalog, thread, a reply with an image (form fields scraped), delete. */
    private ThreadRequest vichan(ChanClient api, String site, String board, String title) throws Exception {
        // The final flag is true for each board this helper checks.
        assertTrue(api.getBoards().contains(new ChanBoard(board, title, null, true)));
        assertEquals(title, api.fetchBoardTitle(board));
        get(find(api.fetchCatalog("/" + board + "/", ctx), "1").getThumbnail_string());
        Post op = find(api.fetchThread("/" + board + "/", "1", ctx), "1");
        ImageData image = download(op.getImage_string(), "op.png");
        api.makePost(new NewPost("1", "", "", "", ">>1\nclient reply", "/" + board + "/", "", "", 0), "", "", one(image), true, null);
        ThreadRequest ok = posted();
        assertEquals("", ok.getError());
        standin.imageboard.Post mine = server.site(site).board(board).post(Long.parseLong(ok.getThreadId()));
        // resto of 1 shows the reply landed in thread 1.
        assertEquals(1, mine.resto);
        assertEquals(ok.getPassword(), mine.password);
        assertEquals(1, mine.files().size());
        api.deletePost("/" + board + "/", "1", ok.getThreadId(), "wrong");
        // A wrong password gets the same "Wrong password…" error these clients report.
        assertEquals("Wrong password…", deleted().getError());
        api.deletePost("/" + board + "/", "1", ok.getThreadId(), ok.getPassword());
        assertTrue(deleted().getSuccess());
        assertNull(server.site(site).board(board).post(mine.no));
        return ok;
    }

    @Test
    public void lainchan() throws Exception {
        ChanClient api = Lainchan.LainchanApi;
        vichan(api, "Lainchan", "sec", "Security");
        // Thread 3's comment gives two clickable spans and no QuoteLink spans.
        Spanned comment = (Spanned) find(api.fetchThread("/sec/", "3", ctx), "3").getFormattedComment();
        assertEquals(0, comment.getSpans(0, comment.length(), QuoteLink.class).length);
        assertEquals(2, comment.getSpans(0, comment.length(), ClickableSpan.class).length);
        // the app's /tech/ is posted to as /Ω/; a new thread lands on its page
        ImageData image = download(find(api.fetchThread("/tech/", "1", ctx), "1").getImage_string(), "rig.png");
        api.makePost(new NewPost("index", "", "client thread", "", "new", "/tech/", "", "", 0), "", "", one(image), true, null);
        ThreadRequest ok = posted();
        // The new thread is stored under the board "Ω" on the server.
        assertEquals("client thread", server.site("Lainchan").board("Ω").thread(Long.parseLong(ok.getThreadId())).op().subject);
    }

    @Test
    public void wizardchanAndSamachan() throws Exception {
        // The same cycle runs against two more sites, each with its own board and title.
        vichan(WizchanSite.api, "Wizardchan", "wiz", "General");
        vichan(SamachanSite.api, "Samachan", "hum", "Humanities");
        // /meta/ asks every post for a captcha, which the Lainchan-style client reports as "captcha"
        WizchanSite.api.makePost(new NewPost("1", "", "", "", "hi", "/meta/", "", "", 0), "", "", null, true, null);
        assertEquals("captcha", posted().getError());
    }
}
