/*
 * Drives the post screen end to end under Robolectric against the imageboard server from
 * TestServer.start. Tests open a PostActivity from an intent like the one a thread or catalog FAB
 * builds, type into its fields, attach files through a faked picker, submit and answer any
 * captcha. They then check either the error in the progress dialog, or the post the server stored
 * together with what the app saved in its database. The static helpers are package-visible and
 * carry these steps in the order the screen needs them. setUp resets the database and EventBus
 * singletons, and every screen built through open is recorded so closeScreens can destroy those
 * still alive.
 */
package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import one.phobos.omnichan.activities.CatalogActivity;
import one.phobos.omnichan.activities.PostActivity;
import one.phobos.omnichan.activities.ThreadActivity;
import one.phobos.omnichan.addboard.CaptchaFragment;
import one.phobos.omnichan.addboard.EightChanCaptchaFragment;
import one.phobos.omnichan.cache.CacheKt;
import one.phobos.omnichan.cache.ChanDatabase;
import one.phobos.omnichan.event.ThreadRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.greenrobot.eventbus.EventBus;
import standin.imageboard.ImageboardServer;

/** Replying, new threads, and each site's posting path through the post screen. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    /**
     * Holds every post screen built with open, including ones a test has already destroyed;
     * closeScreens skips those through its isDestroyed check.
     */
    private final List<ActivityController<PostActivity>> screens = new ArrayList<>();

    /**
     * setup runs the screen through create, start and resume before it is recorded and returned,
     * so callers get a live screen.
     */
    private ActivityController<PostActivity> open(Intent i) {
        ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, i).setup();
        screens.add(c);
        return c;
    }

    /** Process-wide singletons: a fresh database and EventBus, without what earlier tests left. */
    @Before public void setUp() {
        // Runs before each test so no test sees rows or subscribers an earlier test in the same
        // process left behind.
        fresh();
    }

    /**
     * Nulls the private static singletons by reflection, so the next access builds a new
     * ChanDatabase and a new default EventBus. It is static and package-visible, so other tests in
     * the package can call it too.
     */
    static void fresh() {
        ReflectionHelpers.setStaticField(ChanDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Stops the post screens still open, so they leave the EventBus. */
    @After public void closeScreens() {
        for (ActivityController<PostActivity> c : screens) {
            // Screens ended by posted, or destroyed by the test itself, are skipped here rather
            // than torn down a second time.
            if (!c.get().isDestroyed()) {
                // Follows the lifecycle order Android uses, so the screen's stop and destroy
                // handlers run and it leaves the EventBus.
                c.pause().stop().destroy();
            }
        }
    }

    /** The extras ThreadActivity's FAB and CatalogActivity's FAB put. */
    static Intent postIntent(String chan, String board, String thread, String text) {
        // The thread value "index" selects new-thread mode and any other value selects reply mode.
        // For example, postIntent("8chan", "/b/", "index", null) opens a new-thread screen, and
        // thread "100" opens a reply.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("replyMode", thread.equals("index") ? PostActivity.Companion.getNEW_THREAD_MODE()
                        : PostActivity.Companion.getREPLY_MODE())
                .putExtra("thread", thread).putExtra("board", board).putExtra("chan", chan);
        // A null text leaves the "text" extra out entirely rather than putting a null string into
        // the intent.
        return text == null ? i : i.putExtra("text", text);
    }

    /** Picks an image with the post screen's image button, as in a picker app. */
    static void attachImage(PostActivity post, String name) throws Exception {
        // Writes a seven-byte file into the app's files directory, overwriting any file of that
        // name, and picks it. The reply test checks that those seven bytes reach the server.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        pick(post, f);
    }

    /** The image button, and the picker app hands back this file. */
    static void pick(PostActivity post, File f) {
        // Grants the read permission up front and registers a resolver for the picker intent, so
        // the image button's click finds an activity to start.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The action, data, category and type must equal the intent the screen sends, or the
        // registered resolver is not matched.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/* video/*"); // the app's own picker intent
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, picker);
        // The click starts the picker for a result; the next line answers it with RESULT_OK and
        // the file's Uri as data, as a picker app would.
        post.findViewById(R.id.imageButton).performClick();
        // Answering with the intent the screen actually started keeps the screen's own request
        // code.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
    }

    static String text(Activity screen, int id) {
        // Works for any TextView, EditText included, and returns its text as a String.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a field (it takes the focus) and types. */
    static void type(PostActivity post, int id, String text) {
        EditText field = post.findViewById(id);
        // The focus taken here is what submit later hands to Robolectric as the current focus.
        field.requestFocus();
        field.setText(text);
    }

    static void submit(PostActivity post) {
        // Robolectric keeps its own current focus: give it the focused field, as Android's window would
        shadowOf(post).setCurrentFocus(post.getWindow().getDecorView().findFocus());
        // Selects the submit action as the toolbar would. Idling the main looper afterwards runs
        // queued work, so a captcha or dialog is in place before the caller checks for it.
        post.onOptionsItemSelected(new RoboMenuItem(R.id.submitPostButton));
        ShadowLooper.idleMainLooper();
    }

    /** Solves the 4chan reCAPTCHA shown by the post screen: the widget hands its token to the page's bridge. */
    static void solveRecaptcha(PostActivity post, String token) {
        // The captcha fragment sits under the tag "PostReply"; the cast fails if the screen showed
        // another kind of captcha.
        CaptchaFragment captcha = (CaptchaFragment) post.getFragmentManager().findFragmentByTag("PostReply");
        ((CaptchaJavascriptInterface) shadowOf(captcha.getWebView()).getJavascriptInterface("android")).ReturnCaptcha(token);
    }

    /** Waits for the posting dialog to show the site's error; the screen stays. */
    static void showsError(PostActivity post, String error) {
        // Polls until the progress dialog exists and its message view shows exactly the given
        // text.
        TestSupport.waitUntil(error, () -> post.getProgressDialog() != null && error.equals(
                ((TextView) post.getProgressDialog().findViewById(android.R.id.message)).getText().toString()));
        // The error must leave the screen open, so the user can correct the post and send it
        // again.
        assertFalse(post.isFinishing());
    }

    /** Waits for a successful post (its message stays up a second), ends the post screen as Android does after
     *  finish(), returns its result. */
    static Intent posted(ActivityController<PostActivity> c) {
        // Each poll advances the main looper clock by 100 ms, so delayed work runs out and the
        // screen calls finish. The success message stays up a second, so at least ten polls pass
        // before finish.
        TestSupport.waitUntil("the post screen to finish", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return c.get().isFinishing();
        });
        // Runs anything finish queued before the result code is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // Robolectric does not destroy a finishing activity by itself, so the controller ends it
        // here; closeScreens then skips this screen.
        c.pause().stop().destroy();
        return shadowOf(c.get()).getResultIntent();
    }

    /**
     * The app's cache database, which fresh replaces with a new instance before every test.
     */
    static ChanDatabase db() {
        return CacheKt.getCache(RuntimeEnvironment.getApplication());
    }

    /** Quote a post from its menu, attach an image, solve the reCAPTCHA, land on the new post, bookmarked. */
    @Test public void replyToThread() throws Exception {
        ImageboardServer server = TestServer.start();
        ActivityController<ThreadActivity> tc = PostActionsTest.openThread("4chan", "/g/", "4000");
        ThreadActivity thread = tc.get();
        // Quoting from a post's menu starts the post screen for a result with request code 1,
        // which the next lines assert.
        PostActionsTest.choose(PostActionsTest.postMenu(thread, "4001"), R.id.quote_post);
        ShadowActivity.IntentForResult started = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // Pauses the thread screen, as Android does while the post screen is on top; tc.resume
        // later brings it back.
        tc.pause();

        ActivityController<PostActivity> pc = open(started.intent);
        PostActivity post = pc.get();
        // The quote arrives prefilled in the comment field, and every line of it ends in a
        // newline.
        assertEquals(">>4001\n>>>4000\n>Clean.\n>>>>/an/1000\n", text(post, R.id.commentText));
        // Appending keeps the quote in place; the server later stores the text with "Agreed."
        // directly after the last quoted line.
        type(post, R.id.commentText, text(post, R.id.commentText) + "Agreed.");
        attachImage(post, "shot.png");
        submit(post);
        solveRecaptcha(post, server.recaptchaToken());
        // Solving the reCAPTCHA with the server's token sends the post; the progress dialog is up
        // while it is in flight.
        assertTrue(post.getProgressDialog().isShowing());
        // The threadReply extra of the result carries the new post's number as a string.
        String no = posted(pc).getStringExtra("threadReply");

        // Hands the post screen's result back to the thread screen under the original request, as
        // Android does when the post screen returns.
        shadowOf(thread).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        tc.resume();
        // first reply: the app asks about auto-bookmarking; yes bookmarks the thread
        TestSupport.waitUntil("the auto-bookmark question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Enable auto-bookmark?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The new post is highlighted: the adapter's highlight position equals the list index of
        // its number.
        assertEquals(PostActionsTest.indexOf(thread, no), thread.getAdapter().getHighlightPosition());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the bookmark", () -> db().isBookmarked("4chan", "/g/", "4000"));

        // The server holds exactly what was sent: the text, the seven-byte file, and the password
        // the app saved for its own post.
        standin.imageboard.Post stored = server.site("4chan").board("g").post(Long.parseLong(no));
        assertEquals(">>4001\n>>>4000\n>Clean.\n>>>>/an/1000\nAgreed.", stored.text);
        assertEquals(7, stored.files().get(0).bytes.length);
        assertEquals(stored.password, db().getUserPostPassword("4chan", "/g/", "4000", no));
        assertTrue(thread.getPostIds().contains(no));
        // After a successful post the saved draft for the thread is an empty string.
        assertEquals("", db().getSavedReply("4chan", "/g/", "4000"));
        tc.pause();
    }

    /** The catalog FAB, 8chan's own captcha when the board asks, the new thread opened and bookmarked. */
    @Test public void newThreadFromCatalog() throws Exception {
        ImageboardServer server = TestServer.start();
        // Marking the auto-bookmark question as already answered with yes means no dialog
        // interrupts, and the new thread is bookmarked at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto_bookmark_user_asked", true).putBoolean("auto_bookmark", true).commit();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class)
                .putExtra("board", "/b/").putExtra("title", "Random").putExtra("chan", "8chan");
        ActivityController<CatalogActivity> cc = Robolectric.buildActivity(CatalogActivity.class, open).setup();
        CatalogActivity catalog = cc.get();
        // The FAB is clicked only after the catalog has loaded its posts.
        TestSupport.waitUntil("the catalog", () -> !catalog.getAdapter().getCatalogPosts().isEmpty());
        catalog.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(catalog).getNextStartedActivityForResult();
        cc.pause();

        ActivityController<PostActivity> pc = open(started.intent);
        PostActivity post = pc.get();
        // In new-thread mode the action bar shows the start-new-thread string.
        assertEquals(post.getString(R.string.start_new_thread), post.getSupportActionBar().getTitle());
        type(post, R.id.subjectField, "Fresh thread");
        type(post, R.id.commentText, "First post of a new thread.");
        attachImage(post, "one.png");
        attachImage(post, "two.png");
        submit(post);
        // The board asks for its own captcha. The test waits first for the fragment, then for its
        // cookie, and types the answer the server gives for that cookie.
        TestSupport.waitUntil("8chan's captcha", () -> post.getFragmentManager().findFragmentByTag("PostReply") != null);
        EightChanCaptchaFragment captcha = (EightChanCaptchaFragment) post.getFragmentManager().findFragmentByTag("PostReply");
        TestSupport.waitUntil("the captcha image", () -> !captcha.getCookie().isEmpty());
        captcha.getEditText().setText(server.captchaAnswer(captcha.getCookie()));
        // The captcha dialog's positive button sends the answer and the post.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent result = posted(pc);
        String no = result.getStringExtra("threadReply");

        // With the result back, the catalog starts the thread screen for the number that came in
        // threadReply.
        shadowOf(catalog).receiveResult(started.intent, Activity.RESULT_OK, result);
        Intent threadIntent = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), threadIntent.getComponent().getClassName());
        assertEquals(no, threadIntent.getStringExtra("thread"));
        ActivityController<ThreadActivity> tc = Robolectric.buildActivity(ThreadActivity.class, threadIntent).setup();
        // The new thread is bookmarked without a question, because of the preferences set above.
        TestSupport.waitUntil("the new thread bookmarked", () -> db().isBookmarked("8chan", "/b/", no));
        assertEquals("Fresh thread", tc.get().getSupportActionBar().getTitle().toString());
        standin.imageboard.Post op = server.site("8chan").board("b").thread(Long.parseLong(no)).posts().get(0);
        assertEquals("Fresh thread", op.subject);
        // Both attached files reach the opening post.
        assertEquals(2, op.files().size());
        tc.pause();
    }

    /** 4chan from the thread's FAB: a Pass posts without a captcha and /pol/ sends the flag; a Pass used from another IP falls back to the captcha. */
    @Test public void fourChanPassFlagAndCaptchaError() throws Exception {
        ImageboardServer server = TestServer.start();
        // Stores an issued pass under "4chan_token", so the post goes out without a captcha.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("4chan_token", server.site("4chan").issuePass()).commit();
        ActivityController<ThreadActivity> tc = PostActionsTest.openThread("4chan", "/pol/", "5000");
        // The thread's FAB starts the post screen for a result, and that intent opens the post
        // screen here.
        tc.get().findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ActivityController<PostActivity> pc = open(shadowOf(tc.get()).getNextStartedActivityForResult().intent);
        tc.pause();
        PostActivity post = pc.get();
        ((Spinner) post.findViewById(R.id.flagSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(post, R.id.commentText, "Posted with a Pass.");
        submit(post);
        // With a valid pass no captcha fragment is added.
        assertNull(post.getFragmentManager().findFragmentByTag("PostReply"));
        String no = posted(pc).getStringExtra("threadReply");
        standin.imageboard.Post stored = server.site("4chan").board("pol").post(Long.parseLong(no));
        // The flag at spinner position 1 arrives on the server as the country value asserted here.
        assertEquals("AC", stored.trollCountry);
        assertEquals("Posted with a Pass.", stored.text);

        // a Pass in use from another IP: the app offers the captcha and posts again with it
        PreferenceManager.getDefaultSharedPreferences(post).edit()
                .putString("4chan_token", server.site("4chan").issuePassInUseElsewhere()).commit();
        // A reply with no prefilled text, sent with the pass reported as in use elsewhere.
        ActivityController<PostActivity> pc2 = open(postIntent("4chan", "/ck/", "2000", null));
        type(pc2.get(), R.id.commentText, "After changing IPs.");
        submit(pc2.get());
        // The alert to wait for is any showing dialog other than the progress dialog.
        TestSupport.waitUntil("the IP alert", () -> ShadowAlertDialog.getLatestAlertDialog() != pc2.get().getProgressDialog()
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Error: This pass is in use by another IP."));
        // Accepting the alert brings up the reCAPTCHA, and solving it posts again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        solveRecaptcha(pc2.get(), server.recaptchaToken());
        no = posted(pc2).getStringExtra("threadReply");
        assertEquals("After changing IPs.", server.site("4chan").board("ck").post(Long.parseLong(no)).text);

        // The captcha's dialog goes with its screen when the screen is made anew.
        PreferenceManager.getDefaultSharedPreferences(post).edit().remove("4chan_token").commit();
        // With the token removed, submitting shows the captcha dialog directly.
        ActivityController<PostActivity> pc3 = open(postIntent("4chan", "/ck/", "2000", null));
        type(pc3.get(), R.id.commentText, "Turned the phone.");
        submit(pc3.get());
        android.app.Dialog captcha = ShadowDialog.getLatestDialog();
        assertTrue(captcha.isShowing());
        // Recreating the screen, as a rotation does, dismisses the captcha dialog along with the
        // old screen.
        pc3.recreate();
        assertFalse(captcha.isShowing());
    }

    /** A closed thread's FAB says so instead of opening the post screen. */
    @Test public void closedThreadRefusesReplies() {
        ImageboardServer server = TestServer.start();
        // The thread is closed only while the screen loads it and reopened on the server straight
        // after, so the refusal comes from what the screen loaded.
        server.site("4chan").board("diy").thread(3000).closed = true;
        ActivityController<ThreadActivity> tc = PostActionsTest.openThread("4chan", "/diy/", "3000");
        server.site("4chan").board("diy").thread(3000).closed = false;
        tc.get().findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // No post screen is started; an alert with the closed-thread message is shown instead.
        assertNull(shadowOf(tc.get()).getNextStartedActivityForResult());
        assertEquals(tc.get().getString(R.string.thread_closed_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tc.pause();
    }

    /** 420chan: a posting token is fetched first, then the form goes to taimaba.pl; its error page is shown. */
    @Test public void chan420TokenAndError() throws Exception {
        ImageboardServer server = TestServer.start();
        ActivityController<PostActivity> pc = open(postIntent("420chan", "/weed/", "100", null));
        type(pc.get(), R.id.commentText, "Token test reply.");
        submit(pc.get());
        // A successful post on this site returns an empty threadReply, so the new post is looked
        // up as the thread's last post.
        assertEquals("", posted(pc).getStringExtra("threadReply"));
        List<standin.imageboard.Post> posts = server.site("420chan").board("weed").thread(100).posts();
        assertEquals("Token test reply.", posts.get(posts.size() - 1).text);

        PostActivity post = open(postIntent("420chan", "/weed/", "100", null)).get();
        // Submitting with an empty comment makes the site answer with its error page, whose text
        // the dialog shows.
        submit(post);
        showsError(post, "Error: No comment entered.");

        // Without a network there is no posting token, and the post ends with the error.
        TestServer.offline();
        PostActivity offline = open(postIntent("420chan", "/weed/", "100", null)).get();
        type(offline, R.id.commentText, "No network.");
        submit(offline);
        // Only the "Error: " prefix is checked here.
        TestSupport.waitUntil("the token error", () -> offline.getProgressDialog() != null && ((TextView) offline
                .getProgressDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Error: "));
        // Restarts the server so that later tests are not left offline.
        TestServer.start();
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
        // The reply lands in thread 1 with both attached files.
        assertEquals(1, stored.threadNo());
        assertEquals(2, stored.files().size());
        // The password the server stored for the post matches the one the app saved under the
        // post's number.
        assertEquals(stored.password, db().getUserPostPassword("Lainchan", "/sec/", "1", Long.toString(stored.no)));

        PostActivity post = open(postIntent("Lainchan", "/sec/", "1", null)).get();
        submit(post);
        // An empty body gets the site's error text, shown in the progress dialog.
        showsError(post, "The body was too short or empty.");
    }

    /** 8chan: a reply to a thread that is gone reports the site's error. */
    @Test public void eightChanError() throws Exception {
        TestServer.start();
        // Thread 999 does not exist on the server, so the site rejects the reply.
        PostActivity post = open(postIntent("8chan", "/omnichan/", "999", null)).get();
        type(post, R.id.commentText, "Too late.");
        submit(post);
        showsError(post, "Error: Thread specified does not exist.");

        // A board's own captcha that can't be fetched: its dialog closes and says so.
        TestServer.offline();
        // Posts a ThreadRequest straight to the default EventBus rather than through a submit,
        // while the server is offline, so the captcha fetch fails.
        EventBus.getDefault().post(new ThreadRequest(101, "", "verification", ""));
        // The failure shows up as a toast with this text.
        TestSupport.waitUntil("the captcha failure", () -> "Failed to load the CAPTCHA".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.start();
        // The captcha dialog is closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Draft and name come back on the next post screen; /pol/ shows the flags; attachments stop at pageCount. */
    @Test public void draftNameFlagAndAttachmentLimit() throws Exception {
        ActivityController<PostActivity> c = open(postIntent("4chan", "/pol/", "100", null));
        PostActivity post = c.get();
        // The flag selector is shown on this board.
        assertEquals(View.VISIBLE, post.findViewById(R.id.flagSelectContainer).getVisibility());
        ((Spinner) post.findViewById(R.id.flagSpinner)).setSelection(2);
        type(post, R.id.nameField, "anon1");
        type(post, R.id.commentText, "half written");
        // Destroying the screen with text typed keeps the draft, the name and the flag for the
        // next screen on the same thread.
        c.pause().stop().destroy();

        // The text extra is joined to the saved draft with a newline: "half written" plus
        // ">>101\n" gives "half written\n>>101\n".
        PostActivity again = open(postIntent("4chan", "/pol/", "100", ">>101\n")).get();
        assertEquals("half written\n>>101\n", text(again, R.id.commentText));
        assertEquals("anon1", text(again, R.id.nameField));
        assertEquals(2, ((Spinner) again.findViewById(R.id.flagSpinner)).getSelectedItemPosition());
        // The subject field is hidden in reply mode.
        assertEquals(View.GONE, again.findViewById(R.id.subjectField).getVisibility());

        // A picked file that can't be read is not attached.
        pick(again, new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.png"));
        // A file that does not exist triggers this toast and adds nothing to the attachments.
        assertEquals("Could not attach this file", ShadowToast.getTextOfLatestToast());
        assertEquals(0, again.getAttachments().size());

        // 4chan takes one image: the image button goes after the first
        attachImage(again, "a.png");
        // After one image on this site the image button is gone and the attachment count stays at
        // 1.
        assertEquals(View.GONE, again.findViewById(R.id.imageButton).getVisibility());
        assertEquals(1, again.getAttachments().size());

        // 8chan takes five
        PostActivity eight = open(postIntent("8chan", "/b/", "index", null)).get();
        // The button stays visible through the fifth attachment and hides only after it, at a
        // count of 5.
        for (int n = 1; n <= 5; n++) {
            assertEquals(View.VISIBLE, eight.findViewById(R.id.imageButton).getVisibility());
            attachImage(eight, "p" + n + ".png");
        }
        assertEquals(View.GONE, eight.findViewById(R.id.imageButton).getVisibility());
        assertEquals(5, eight.getAttachments().size());
    }
}
