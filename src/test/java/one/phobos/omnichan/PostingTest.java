package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.app.AlertDialog;
import android.widget.TextView;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import one.phobos.omnichan.activities.CatalogActivity;
import one.phobos.omnichan.activities.PostActivity;
import one.phobos.omnichan.activities.ThreadActivity;
import one.phobos.omnichan.addboard.CaptchaFragment;
import one.phobos.omnichan.addboard.CaptchaFragment2;
import one.phobos.omnichan.cache.CacheKt;
import one.phobos.omnichan.cache.ChanDatabase;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.imageboard.ImageboardServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    private final List<ActivityController<PostActivity>> screens = new ArrayList<>();

    /** Starts the post screen with the given extras. */
    private ActivityController<PostActivity> open(Intent i) {
        ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, i).setup();
        screens.add(c);
        return c;
    }

    /** Stops the post screens still open, so they leave the EventBus as leaving them would. */
    @After public void closeScreens() {
        for (ActivityController<PostActivity> c : screens) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** The extras ThreadActivity's FAB and CatalogActivity's FAB put. */
    static Intent postIntent(String chan, String board, String thread, String text) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("replyMode", thread.equals("index") ? PostActivity.Companion.getNEW_THREAD_MODE()
                        : PostActivity.Companion.getREPLY_MODE())
                .putExtra("thread", thread).putExtra("board", board).putExtra("chan", chan);
        return text == null ? i : i.putExtra("text", text);
    }

    /** Picks an image through the post screen's image button, as the user does in the picker. */
    static void attachImage(PostActivity post, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/* video/*");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "picker";
        ri.activityInfo.name = "picker.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, ri);
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        post.findViewById(R.id.imageButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        shadowOf(post).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    static String text(PostActivity post, int id) {
        return ((TextView) post.findViewById(id)).getText().toString();
    }

    /** Taps a field (it takes the focus) and types. */
    static void type(PostActivity post, int id, String text) {
        EditText field = post.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    static void submit(PostActivity post) {
        // Robolectric keeps its own current focus: give it the focused field, as Android's window would
        shadowOf(post).setCurrentFocus(post.getWindow().getDecorView().findFocus());
        post.onOptionsItemSelected(new RoboMenuItem(R.id.submitPostButton));
        ShadowLooper.idleMainLooper();
    }

    /** Solves the 4chan reCAPTCHA shown by the post screen: the widget hands its token to the page's bridge. */
    static void solveRecaptcha(PostActivity post, String token) {
        CaptchaFragment captcha = (CaptchaFragment) post.getFragmentManager().findFragmentByTag("PostReply");
        ((CaptchaJavascriptInterface) shadowOf(captcha.getWebView()).getJavascriptInterface("android")).ReturnCaptcha(token);
    }

    /** The text the posting progress dialog shows. */
    static String progressMessage(PostActivity post) {
        TextView m = post.getProgressDialog() == null ? null : post.getProgressDialog().findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** Waits for a successful post; ends the post screen as Android does after finish() and returns its result. */
    static Intent posted(ActivityController<PostActivity> c) {
        TestSupport.waitUntil("the post screen to finish", () -> c.get().isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        c.pause().stop().destroy();
        return shadowOf(c.get()).getResultIntent();
    }

    static ChanDatabase db() {
        return CacheKt.getCache(RuntimeEnvironment.getApplication());
    }

    /** Job 24: quote a post from its menu, attach an image, solve the reCAPTCHA, land on the new post, bookmarked. */
    @Test public void replyToThread() throws Exception {
        ImageboardServer server = TestServer.start();
        ActivityController<ThreadActivity> tc = PostActionsTest.openThread("4chan", "/g/", "4000");
        ThreadActivity thread = tc.get();
        PostActionsTest.choose(PostActionsTest.postMenu(thread, "4001"), R.id.quote_post);
        ShadowActivity.IntentForResult started = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        tc.pause();

        ActivityController<PostActivity> pc = open(started.intent);
        PostActivity post = pc.get();
        assertEquals(post.getString(R.string.post_a_reply), post.getSupportActionBar().getTitle());
        assertEquals(">>4001\n>>>4000\n>Clean.\n>>>>/an/1000\n", text(post, R.id.commentText));
        type(post, R.id.commentText, text(post, R.id.commentText) + "Agreed.");
        attachImage(post, "shot.png");
        submit(post);
        solveRecaptcha(post, server.recaptchaToken());
        assertTrue(post.getProgressDialog().isShowing());
        String no = posted(pc).getStringExtra("threadReply");

        shadowOf(thread).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        tc.resume();
        // first reply: the app asks about auto-bookmarking; yes bookmarks the thread
        TestSupport.waitUntil("the auto-bookmark question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Enable auto-bookmark?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        int index = PostActionsTest.indexOf(thread, no);
        assertTrue(index > 1);
        assertEquals(index, thread.getAdapter().getHighlightPosition());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the bookmark", () -> db().isBookmarked("4chan", "/g/", "4000"));

        standin.imageboard.Post stored = server.site("4chan").board("g").post(Long.parseLong(no));
        assertEquals(">>4001\n>>>4000\n>Clean.\n>>>>/an/1000\nAgreed.", stored.text);
        assertEquals(7, stored.files().get(0).bytes.length);
        assertEquals(stored.password, db().getUserPostPassword("4chan", "/g/", "4000", no));
        assertTrue(thread.getPostIds().contains(no));
        assertEquals("", db().getSavedReply("4chan", "/g/", "4000"));
        tc.pause();
    }

    /** Job 25: the catalog FAB, 8chan's own captcha when the board asks, the new thread opened and bookmarked. */
    @Test public void newThreadFromCatalog() throws Exception {
        ImageboardServer server = TestServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto_bookmark_user_asked", true).putBoolean("auto_bookmark", true).commit();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class)
                .putExtra("board", "/b/").putExtra("title", "Random").putExtra("chan", "8chan");
        ActivityController<CatalogActivity> cc = Robolectric.buildActivity(CatalogActivity.class, open).setup();
        CatalogActivity catalog = cc.get();
        TestSupport.waitUntil("the catalog", () -> !catalog.getAdapter().getCatalogPosts().isEmpty());
        catalog.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(catalog).getNextStartedActivityForResult();
        cc.pause();

        ActivityController<PostActivity> pc = open(started.intent);
        PostActivity post = pc.get();
        assertEquals(post.getString(R.string.start_new_thread), post.getSupportActionBar().getTitle());
        type(post, R.id.subjectField, "Fresh thread");
        type(post, R.id.commentText, "First post of a new thread.");
        attachImage(post, "one.png");
        attachImage(post, "two.png");
        submit(post);
        TestSupport.waitUntil("8chan's captcha", () -> post.getFragmentManager().findFragmentByTag("PostReply") != null);
        CaptchaFragment2 captcha = (CaptchaFragment2) post.getFragmentManager().findFragmentByTag("PostReply");
        TestSupport.waitUntil("the captcha image", () -> !captcha.getCookie().isEmpty());
        captcha.getEditText().setText(server.captchaAnswer(captcha.getCookie()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent result = posted(pc);
        String no = result.getStringExtra("threadReply");

        shadowOf(catalog).receiveResult(started.intent, Activity.RESULT_OK, result);
        Intent threadIntent = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), threadIntent.getComponent().getClassName());
        assertEquals(no, threadIntent.getStringExtra("thread"));
        ActivityController<ThreadActivity> tc = Robolectric.buildActivity(ThreadActivity.class, threadIntent).setup();
        TestSupport.waitUntil("the new thread bookmarked", () -> db().isBookmarked("8chan", "/b/", no));
        assertEquals("Fresh thread", tc.get().getSupportActionBar().getTitle().toString());
        standin.imageboard.Post op = server.site("8chan").board("b").thread(Long.parseLong(no)).posts().get(0);
        assertEquals("Fresh thread", op.subject);
        assertEquals(2, op.files().size());
        tc.pause();
    }

    /** 4chan: a Pass posts without a captcha and /pol/ sends the flag; a wrong captcha's error stays in the dialog. */
    @Test public void fourChanPassFlagAndCaptchaError() throws Exception {
        ImageboardServer server = TestServer.start();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("4chan_token", server.site("4chan").issuePass()).commit();
        ActivityController<PostActivity> pc = open(postIntent("4chan", "/pol/", "5000", null));
        PostActivity post = pc.get();
        ((Spinner) post.findViewById(R.id.flagSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(post, R.id.commentText, "Posted with a Pass.");
        submit(post);
        assertNull(post.getFragmentManager().findFragmentByTag("PostReply"));
        String no = posted(pc).getStringExtra("threadReply");
        standin.imageboard.Post stored = server.site("4chan").board("pol").post(Long.parseLong(no));
        assertEquals("AC", stored.trollCountry);
        assertEquals("Posted with a Pass.", stored.text);

        prefs.edit().remove("4chan_token").commit();
        ActivityController<PostActivity> pc2 = open(postIntent("4chan", "/ck/", "2000", null));
        PostActivity post2 = pc2.get();
        type(post2, R.id.commentText, "No Pass.");
        submit(post2);
        solveRecaptcha(post2, "03Aguessed");
        TestSupport.waitUntil("the site's error", () -> progressMessage(post2)
                .equals("Error: You seem to have mistyped the CAPTCHA. Please try again."));
        assertFalse(post2.isFinishing());
        pc2.pause().stop().destroy();
        assertEquals("No Pass.", db().getSavedReply("4chan", "/ck/", "2000"));
    }

    /** 420chan: a posting token is fetched first, then the form goes to taimaba.pl; its error page is shown. */
    @Test public void chan420TokenAndError() throws Exception {
        ImageboardServer server = TestServer.start();
        ActivityController<PostActivity> pc = open(postIntent("420chan", "/weed/", "100", null));
        type(pc.get(), R.id.commentText, "Token test reply.");
        submit(pc.get());
        assertEquals("", posted(pc).getStringExtra("threadReply"));
        List<standin.imageboard.Post> posts = server.site("420chan").board("weed").thread(100).posts();
        assertEquals("Token test reply.", posts.get(posts.size() - 1).text);

        PostActivity post = open(postIntent("420chan", "/weed/", "100", null)).get();
        submit(post);
        TestSupport.waitUntil("the site's error", () -> progressMessage(post).equals("Error: No comment entered."));
        assertFalse(post.isFinishing());
    }

    /** Lainchan-style: the thread page's form fields are scraped and sent with the post; the error page's text is shown. */
    @Test public void lainchanScrapedFormAndError() throws Exception {
        ImageboardServer server = TestServer.start();
        ActivityController<PostActivity> pc = open(postIntent("Lainchan", "/sec/", "1", null));
        type(pc.get(), R.id.commentText, "Scraped form reply.");
        attachImage(pc.get(), "l1.png");
        attachImage(pc.get(), "l2.png");
        submit(pc.get());
        Intent result = posted(pc);
        standin.imageboard.Post stored = server.site("Lainchan").board("sec").post(Long.parseLong(result.getStringExtra("threadReply")));
        assertEquals("Scraped form reply.", stored.text);
        assertEquals(1, stored.threadNo());
        assertEquals(2, stored.files().size());
        assertEquals(stored.password, db().getUserPostPassword("Lainchan", "/sec/", "1", Long.toString(stored.no)));

        PostActivity post = open(postIntent("Lainchan", "/sec/", "1", null)).get();
        submit(post);
        TestSupport.waitUntil("the site's error", () -> progressMessage(post).equals("The body was too short or empty."));
        assertFalse(post.isFinishing());
    }

    /** 8chan: a reply to a thread that is gone reports the site's error. */
    @Test public void eightChanError() throws Exception {
        TestServer.start();
        PostActivity post = open(postIntent("8chan", "/omnichan/", "999", null)).get();
        type(post, R.id.commentText, "Too late.");
        submit(post);
        TestSupport.waitUntil("the site's error", () -> progressMessage(post).equals("Error: Thread specified does not exist."));
        assertFalse(post.isFinishing());
    }

    /** Draft and name come back on the next post screen; /pol/ shows the flags; attachments stop at pageCount. */
    @Test public void draftNameFlagAndAttachmentLimit() throws Exception {
        ActivityController<PostActivity> c = open(postIntent("4chan", "/pol/", "100", null));
        PostActivity post = c.get();
        assertEquals(View.VISIBLE, post.findViewById(R.id.flagSelectContainer).getVisibility());
        ((Spinner) post.findViewById(R.id.flagSpinner)).setSelection(2);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("AN", PreferenceManager.getDefaultSharedPreferences(post).getString("flag_value", ""));
        ((EditText) post.findViewById(R.id.nameField)).setText("anon1");
        ((EditText) post.findViewById(R.id.commentText)).setText("half written");
        c.pause().stop().destroy();

        PostActivity again = open(postIntent("4chan", "/pol/", "100", ">>101\n")).get();
        assertEquals("half written\n>>101\n", ((EditText) again.findViewById(R.id.commentText)).getText().toString());
        assertEquals("anon1", ((EditText) again.findViewById(R.id.nameField)).getText().toString());
        assertEquals(2, ((Spinner) again.findViewById(R.id.flagSpinner)).getSelectedItemPosition());
        assertEquals(View.GONE, again.findViewById(R.id.subjectField).getVisibility());

        // 4chan takes one image: the image button goes after the first
        attachImage(again, "a.png");
        assertEquals(View.GONE, again.findViewById(R.id.imageButton).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.clearButton).getVisibility());
        assertEquals(1, again.getAttachments().size());
        again.findViewById(R.id.clearButton).performClick();
        assertEquals(0, again.getAttachments().size());
        assertEquals(View.VISIBLE, again.findViewById(R.id.imageButton).getVisibility());

        // 8chan takes five
        PostActivity eight = open(postIntent("8chan", "/b/", "index", null)).get();
        assertEquals(View.VISIBLE, eight.findViewById(R.id.subjectField).getVisibility());
        assertEquals(View.GONE, eight.findViewById(R.id.flagSelectContainer).getVisibility());
        for (int n = 1; n <= 5; n++) {
            assertEquals(View.VISIBLE, eight.findViewById(R.id.imageButton).getVisibility());
            attachImage(eight, "p" + n + ".png");
        }
        assertEquals(View.GONE, eight.findViewById(R.id.imageButton).getVisibility());
        assertEquals(7, ((LinearLayout) eight.findViewById(R.id.photoButtons)).getChildCount());
        assertTrue(eight.getAttachments().get(4).getFile().getPath().startsWith(eight.getCacheDir().getCanonicalPath()));
    }
}
