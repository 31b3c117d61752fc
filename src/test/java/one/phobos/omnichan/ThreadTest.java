/*
 * Robolectric tests that open ThreadActivity with a board, site and thread number against the
 * local server TestServer starts, then check what the activity shows and how it reacts. Each test
 * opens one activity at a time and waits until its adapter has posts. It then reads rows by
 * scrolling the RecyclerView to them and inspecting their TextViews and spans. Threads from the
 * server's seed data (/an/1002, /pol/5000, the other sites) need no setup. Tests that need the
 * /diy/ threads call fixture() first; it posts them once and keeps their numbers in static fields
 * that later tests reuse.
 */
package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import kotlin.Pair;
import one.phobos.omnichan.activities.ImageData;
import one.phobos.omnichan.activities.ThreadActivity;
import one.phobos.omnichan.api.ChanApi;
import one.phobos.omnichan.cache.ContextCacheKt;
import one.phobos.omnichan.models.NewPost;
import one.phobos.omnichan.models.QuoteLink;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCountDownTimer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.imageboard.Board;
import standin.imageboard.ChanThread;
import standin.imageboard.ImageboardServer;

/** Reading a thread in ThreadActivity, opened with the extras a catalog tap puts. */
@RunWith(RobolectricTestRunner.class)
public class ThreadTest {
    /** Made once per server on 4chan /diy/: a long thread (OP, r1 ">>OP", r2-r11, r12 ">>r1"), a thread linking
     *  to its r7, and a one-post thread for auto-refresh. */
    private static long[] longThread;
    /**
     * The static fields outlive each test instance, so every test after the first reuses the same
     * posts; longThread stays null until fixture() has filled all of them.
     */
    private static long linkThread;
    private static long refreshThread;
    /**
     * The pass the server's site issues in fixture(), sent with every makePost call from post().
     */
    private static String pass;

    private ImageboardServer server;
    /**
     * Controllers of activities still alive; open() and tearDown() destroy them so no earlier
     * activity keeps refreshing in the background.
     */
    private final List<ActivityController<ThreadActivity>> open = new ArrayList<>();
    private SharedPreferences prefs;

    /**
     * start() runs before each test so the proxy properties point at the server again, even if a
     * test left them at offline()'s dead port.
     */
    @Before public void setUp() {
        server = TestServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() {
        for (ActivityController<ThreadActivity> c : open) {
            // Pause, stop, destroy: the lifecycle order Android runs, so the activity saves its
            // state as it would on leaving.
            c.pause().stop().destroy();
        }
    }

    // ---- helpers

    private static Intent threadIntent(String chan, String board, long thread) {
        // The board goes in with its slashes (e.g. "/an/"), and the thread number as a String
        // extra, not a long.
        return new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
                .putExtra("board", board).putExtra("chan", chan).putExtra("thread", Long.toString(thread));
    }

    /**
     * setup() runs create, start and resume; the wait then blocks up to waitUntil's 20 s until at
     * least one post is loaded. A thread that never loads, such as a 404, fails here with a
     * timeout, which is why openThread builds that activity itself.
     */
    private ThreadActivity open(Intent intent) {
        for (ActivityController<ThreadActivity> c : open) {
            c.pause().stop().destroy();
        }
        open.clear();
        ActivityController<ThreadActivity> c = Robolectric.buildActivity(ThreadActivity.class, intent).setup();
        open.add(c);
        ThreadActivity a = c.get();
        TestSupport.waitUntil("thread posts", () -> a.getAdapter().getCatalogPosts().size() > 0);
        // Lets the layout pass that follows the data change run before the caller looks at rows.
        settle();
        return a;
    }

    private ThreadActivity open(String chan, String board, long thread) {
        return open(threadIntent(chan, board, thread));
    }

    private static void settle() {
        // Moves the main looper's clock ahead 100 ms and runs the tasks now due, such as the
        // layout a scroll or click posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static RecyclerView list(ThreadActivity a) {
        return a.findViewById(R.id.catalog);
    }

    private static View row(ThreadActivity a, int position) {
        // The row must be laid out before its holder can be found; if the scroll and settle do not
        // bring it on screen, the lookup gives null and itemView throws.
        list(a).scrollToPosition(position);
        settle();
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int firstVisible(ThreadActivity a) {
        return ((LinearLayoutManager) list(a).getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static <T> T span(View post, Class<T> type) {
        Spanned s = (Spanned) ((TextView) post.findViewById(R.id.post_text)).getText();
        // Takes the first span of that type in the post text; a post with none throws an index
        // error.
        return s.getSpans(0, s.length(), type)[0];
    }

    private static void menu(ThreadActivity a, int id) {
        // Calls the handler directly with the toolbar's menu item, as a tap on that item would.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar_board)).getMenu().findItem(id));
        settle();
    }

    /** Another user posts on the stand-in 4chan (with a 4chan Pass) and the server stores it; returns its number. */
    private static long post(Board board, long thread, String subject, String comment) throws Exception {
        // Thread 0 means a new thread; only then is a 60x40 PNG attached and "index" sent in place
        // of a thread number.
        List<ImageData> image = null;
        if (thread == 0) {
            File png = File.createTempFile("thread", ".png");
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
            image = List.of(new ImageData(png, "op.png"));
        }
        // The count taken before posting is what the waits compare against, so the call returns
        // only once the server has stored the new post.
        int before = thread == 0 ? board.threads().size() : board.thread(thread).posts().size();
        ChanApi.Companion.makePost(new NewPost(thread == 0 ? "index" : Long.toString(thread), "", subject, "", comment,
                "/" + board.uri + "/", "", "", 0), pass, "", image, true, null);
        if (thread == 0) {
            TestSupport.waitUntil("new thread", () -> board.threads().size() > before);
            // A new thread is found by its subject, so each fixture thread needs a distinct
            // subject.
            return board.threads().stream().filter(t -> t.op().subject.equals(subject)).findFirst().get().no();
        }
        TestSupport.waitUntil("reply", () -> board.thread(thread).posts().size() > before);
        List<standin.imageboard.Post> posts = board.thread(thread).posts();
        // The reply's number is the last post in the thread, which holds as long as nothing else
        // posts to it meanwhile.
        return posts.get(posts.size() - 1).no;
    }

    /**
     * Builds the threads once per class loader: OP nos[0]; nos[1] quotes the OP; nos[2]..nos[11]
     * are plain; nos[12] quotes nos[1]. So the OP and nos[1] each have exactly one reply, the
     * chain replyPopups follows.
     */
    private void fixture() throws Exception {
        if (longThread != null) {
            return;
        }
        Board diy = server.site("4chan").board("diy");
        pass = server.site("4chan").issuePass();
        long[] nos = new long[13];
        nos[0] = post(diy, 0, "Long thread", "first post");
        nos[1] = post(diy, nos[0], "", ">>" + nos[0] + "\nfirst reply");
        // i runs 2..11, giving ten plain replies and putting nos[12] at list position 12.
        for (int i = 2; i < 12; i++) {
            nos[i] = post(diy, nos[0], "", "reply " + i);
        }
        nos[12] = post(diy, nos[0], "", ">>" + nos[1] + "\nlast reply");
        // The link thread's OP quotes r7, a post in a different thread, for crossThreadLink.
        linkThread = post(diy, 0, "Link thread", "see >>" + nos[7]);
        refreshThread = post(diy, 0, "Refresh thread", "wait for it");
        longThread = nos;
    }

    // ---- reading a thread

    /** Title, subtitle, the posts with quote links, reply counts, file info; a missing thread's error. */
    @Test public void openThread() {
        // show_filename makes the file_info line appear, which the regex below checks.
        prefs.edit().putBoolean("show_filename", true).apply();
        ThreadActivity a = open("4chan", "/an/", 1002);
        assertEquals("Dog thread", a.getSupportActionBar().getTitle().toString());
        assertEquals("/an/1002", a.getSupportActionBar().getSubtitle().toString());
        View op = row(a, 0);
        assertEquals("Dog thread", text(op, R.id.subject));
        assertEquals("1 reply", text(op, R.id.replies));
        // The size in KB depends on the encoded file and is matched as any number; the name and
        // the 300x200 dimensions are fixed.
        assertTrue(text(op, R.id.file_info), text(op, R.id.file_info).matches("dog\\.png \\(\\d+ KB, 300x200\\)"));
        View reply = row(a, 1);
        assertEquals("Dogfan", text(reply, R.id.name));
        assertEquals("1002", span(reply, QuoteLink.class).getValue());
        assertTrue(text(reply, R.id.post_text).endsWith("Good boy. https://example.com/dogs"));
        // Row 2 is the footer after the OP and its one reply; footerReplies counts the thread's
        // replies.
        assertEquals("1", text(row(a, 2), R.id.footerReplies));

        Intent missing = threadIntent("4chan", "/an/", 9999).putExtra("isNewThread", true);
        // Built directly rather than with open(), since open() would wait for posts a missing
        // thread never gets.
        ActivityController<ThreadActivity> c = Robolectric.buildActivity(ThreadActivity.class, missing).setup();
        open.add(c);
        TextView error = c.get().findViewById(R.id.errorMessage);
        TestSupport.waitUntil("error message", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("404 page not found", error.getText().toString());
        assertEquals("404 page not found", ShadowToast.getTextOfLatestToast());
        // Loading it again, as a new thread, ends without an error.
        kotlinx.coroutines.Deferred<?> again = c.get().loadPosts(false, 0);
        TestSupport.waitUntil("the reload", again::isCompleted);
        assertEquals(null, again.getCompletionExceptionOrNull());
    }

    /** Countdown in the footer, new posts appended, back-off while nothing changes, stop when closed or off. */
    @Test public void autoRefresh() throws Exception {
        fixture();
        ThreadActivity a = open("4chan", "/diy/", refreshThread);
        // The refresh thread has a single post, so row 1 is the footer with the countdown.
        ShadowCountDownTimer timer = shadowOf(a.getRefreshTimer());
        assertTrue(timer.hasStarted());
        assertEquals(10000, timer.getMillisInFuture());
        // A tick with 9000 ms left shows 9000 / 1000 = 9 seconds.
        timer.invokeTick(9000);
        assertEquals("Updating in 9", text(row(a, 1), R.id.footerCountdown));

        CountDownTimer first = a.getRefreshTimer();
        // Finishing the timer runs a load; with nothing new, the next timer backs off from 10 s to
        // 15 s.
        timer.invokeFinish();
        // The activity swaps in a new timer after each load, so the wait watches for a different
        // object.
        TestSupport.waitUntil("next timer", () -> a.getRefreshTimer() != first);
        assertEquals(15000, shadowOf(a.getRefreshTimer()).getMillisInFuture());

        long reply = post(server.site("4chan").board("diy"), refreshThread, "", "new post");
        CountDownTimer second = a.getRefreshTimer();
        shadowOf(second).invokeFinish();
        // Both conditions are needed: the new post shown and the timer replaced, which after new
        // posts resets to 10 s.
        TestSupport.waitUntil("new post", () -> a.getAdapter().getCatalogPosts().size() == 2 && a.getRefreshTimer() != second);
        assertEquals(Long.toString(reply), text(row(a, 1), R.id.no));
        assertEquals(10000, shadowOf(a.getRefreshTimer()).getMillisInFuture());

        // A refresh that can't reach the site keeps the posts shown.
        TestServer.offline();
        CountDownTimer failing = a.getRefreshTimer();
        shadowOf(failing).invokeFinish();
        TestSupport.waitUntil("the failed refresh", () -> a.getRefreshTimer() != failing);
        TestServer.start();
        assertEquals(2, a.getAdapter().getCatalogPosts().size());

        // Marks the thread closed directly on the server's data so the next refresh sees it.
        server.site("4chan").board("diy").thread(refreshThread).closed = true;
        CountDownTimer third = a.getRefreshTimer();
        shadowOf(third).invokeFinish();
        TestSupport.waitUntil("refresh stopped", () -> !a.getAutoRefresh());
        assertFalse(shadowOf(a.getRefreshTimer()).hasStarted());

        // Reopening a closed thread starts no timer; with two posts the footer is now row 2.
        ThreadActivity closed = open("4chan", "/diy/", refreshThread);
        assertFalse(shadowOf(closed.getRefreshTimer()).hasStarted());
        assertEquals("This thread is closed", text(row(closed, 2), R.id.footerCountdown));

        // With auto refresh off, no timer starts and the countdown view is hidden; the preference
        // is removed afterwards so later tests get the default.
        prefs.edit().putBoolean("auto_refresh_enabled", false).apply();
        ThreadActivity off = open("4chan", "/an/", 1002);
        assertFalse(shadowOf(off.getRefreshTimer()).hasStarted());
        assertEquals(View.GONE, row(off, 2).findViewById(R.id.footerCountdown).getVisibility());
        prefs.edit().remove("auto_refresh_enabled").apply();
    }

    /** Leaving a thread remembers the first visible post; reopening shows it again (unless the setting is off). */
    @Test public void rememberSpot() throws Exception {
        fixture();
        ThreadActivity a = open("4chan", "/diy/", longThread[0]);
        ((LinearLayoutManager) list(a).getLayoutManager()).scrollToPositionWithOffset(8, 0);
        settle();
        // open.get(0) is the only controller, since open() clears the list; stopping without
        // destroying lets the saved position be checked first.
        open.get(0).pause().stop();
        assertEquals(8, ContextCacheKt.getCache(a).getThreadPosition("4chan", "/diy/", Long.toString(longThread[0])));
        open.get(0).destroy();
        // Cleared so the next open() does not try to pause and destroy the already destroyed
        // activity.
        open.clear();

        ThreadActivity back = open("4chan", "/diy/", longThread[0]);
        int first = firstVisible(back);
        // Restoring is checked loosely: the first visible row is past 0 but at most 8, and row 8
        // is on screen.
        assertTrue(first > 0 && first <= 8 && ((LinearLayoutManager) list(back).getLayoutManager()).findLastVisibleItemPosition() >= 8);
        prefs.edit().putBoolean("remember_spot_preference", false).apply();
        // With remember_spot_preference off, the reopened thread starts at the top.
        assertEquals(0, firstVisible(open("4chan", "/diy/", longThread[0])));
        prefs.edit().remove("remember_spot_preference").apply();
    }

    /** The menu's bottom and top items. */
    @Test public void topAndBottom() throws Exception {
        fixture();
        ThreadActivity a = open("4chan", "/diy/", longThread[0]);
        menu(a, R.id.threadBottomButton);
        // After "bottom", the last visible item is the last adapter item, the footer.
        assertEquals(list(a).getAdapter().getItemCount() - 1,
                ((LinearLayoutManager) list(a).getLayoutManager()).findLastVisibleItemPosition());
        assertTrue(firstVisible(a) > 0);
        menu(a, R.id.threadTopButton);
        assertEquals(0, firstVisible(a));
    }

    /** Replies button → popup, its chain and "previous"; tapping a popup post scrolls and highlights it;
     *  a quote link opens the quoted post; "close all". */
    @Test public void replyPopups() throws Exception {
        fixture();
        ThreadActivity a = open("4chan", "/diy/", longThread[0]);
        // The OP's replies button opens a popup listing its one reply, r1.
        row(a, 0).findViewById(R.id.replies).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // getListView is the list inside the reply popup, whose adapter is replaced as the chain
        // moves.
        ListView replies = a.getListView();
        assertTrue(popup.isShowing());
        assertEquals(1, replies.getAdapter().getCount());
        View r1 = replies.getAdapter().getView(0, null, replies);
        assertEquals(Long.toString(longThread[1]), text(r1, R.id.no));
        // Tapping r1's replies in the popup replaces the list with r12; the neutral button then
        // steps back to r1.
        r1.findViewById(R.id.replies).performClick();
        assertEquals(Long.toString(longThread[12]), text(replies.getAdapter().getView(0, null, replies), R.id.no));
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Long.toString(longThread[1]), text(replies.getAdapter().getView(0, null, replies), R.id.no));
        // Moves forward to r12 again, so the tap below acts on r12.
        replies.getAdapter().getView(0, null, replies).findViewById(R.id.replies).performClick();

        // Tapping a popup post's text closes the popup and highlights that post in the thread: r12
        // at position 12.
        replies.getAdapter().getView(0, null, replies).findViewById(R.id.post_text).performClick();
        settle();
        assertFalse(popup.isShowing());
        assertEquals(12, a.getAdapter().getHighlightPosition());
        // View type 2 is the row type the highlighted position is drawn with.
        assertEquals(2, list(a).findViewHolderForAdapterPosition(12).getItemViewType());

        // r12's quote link points at r1 and opens a popup showing r1.
        span(row(a, 12), QuoteLink.class).onClick(row(a, 12));
        AlertDialog quoted = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quoted.isShowing());
        assertEquals(Long.toString(longThread[1]), text(a.getListView().getAdapter().getView(0, null, a.getListView()), R.id.no));
        // The negative button closes every popup and empties the reply chain.
        quoted.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(quoted.isShowing());
        assertTrue(a.getReplyChain().isEmpty());

        // A row tapped in a second-level popup closes it; the next replies button opens a popup again.
        row(a, 0).findViewById(R.id.replies).performClick();
        a.getListView().getAdapter().getView(0, null, a.getListView()).findViewById(R.id.replies).performClick();
        // A row tap inside the second-level popup must close it so that the next replies button
        // can open a popup again.
        a.getListView().performItemClick(null, 0, 0);
        settle();
        row(a, 0).findViewById(R.id.replies).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A link to a post of another thread opens that thread at the post. */
    @Test public void crossThreadLink() throws Exception {
        fixture();
        ThreadActivity a = open("4chan", "/diy/", linkThread);
        View op = row(a, 0);
        // The OP's first clickable span is the link to r7 in the long thread; clicking it starts
        // another ThreadActivity rather than a popup.
        span(op, ClickableSpan.class).onClick(op.findViewById(R.id.post_text));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), next.getComponent().getClassName());
        // The intent carries the target post number as the "post" extra, and the subtitle shows
        // that the activity found the thread r7 belongs to.
        assertEquals(Long.toString(longThread[7]), next.getStringExtra("post"));
        ThreadActivity target = open(next);
        assertEquals("/diy/" + longThread[0], target.getSupportActionBar().getSubtitle().toString());
        // r7 sits at list position 7 after the OP, and the activity scrolls so it is the first
        // visible row.
        assertEquals(7, firstVisible(target));
    }

    /** Tapping a post's flag shows the country name and the large flag. */
    @Test public void flagDialog() {
        ThreadActivity a = open("4chan", "/pol/", 5000);
        View flag = row(a, 0).findViewById(R.id.country);
        assertEquals(View.VISIBLE, flag.getVisibility());
        // The flag must stay no taller than the name beside it.
        assertTrue(flag.getHeight() <= row(a, 0).findViewById(R.id.name).getHeight()); // flag-sized beside the name
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.country).getVisibility());
        flag.performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("United States", ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(android.R.id.icon).getVisibility());
    }

    // ---- rules and the other sites

    /** ThreadActivity's refresh intervals: each step up 10…300 s, capped at 300 s, reset to 10 s. */
    @Test public void refreshBackOff() {
        ThreadActivity a = open("4chan", "/an/", 1002);
        List<Long> steps = new ArrayList<>();
        // Ten restarts without a reset from the first 10 s timer walk the back-off steps; the last
        // two show the 300 s cap.
        for (int i = 0; i < 10; i++) {
            a.restartRefreshTimer(false);
            steps.add(shadowOf(a.getRefreshTimer()).getMillisInFuture() / 1000);
        }
        assertEquals(List.of(15L, 20L, 30L, 60L, 90L, 120L, 180L, 240L, 300L, 300L), steps);
        CountDownTimer last = a.getRefreshTimer();
        // A reset cancels the running timer and starts a new one at 10 s.
        a.restartRefreshTimer(true);
        assertNotSame(last, a.getRefreshTimer());
        assertTrue(shadowOf(last).isCancelled());
        assertEquals(10000, shadowOf(a.getRefreshTimer()).getMillisInFuture());
    }

    /** LinkHelper.getFlagResources: country first, troll flag only without one, anything else the unknown flag. */
    @Test public void flagResources() {
        // Arguments are the country code and then the troll flag code; a country code wins
        // whenever it is given.
        assertEquals(new Pair<>(R.drawable._us, R.drawable.hires_us), LinkHelper.Companion.getFlagResources("US", ""));
        assertEquals(new Pair<>(R.drawable._troll_nz, R.drawable.highres_troll_nz), LinkHelper.Companion.getFlagResources("", "NZ"));
        // A lowercase troll code "eu" gives the plain EU flag pair, not a troll pair.
        assertEquals(new Pair<>(R.drawable._eu, R.drawable.hires_eu), LinkHelper.Companion.getFlagResources("", "eu"));
        Pair<Integer, Integer> unknown = new Pair<>(R.drawable.__unknown, R.drawable.hires__unknown);
        // An unknown country gives the unknown flag even with a valid troll code, since the
        // country is looked at first.
        assertEquals(unknown, LinkHelper.Companion.getFlagResources("XX", "NZ"));
        assertEquals(unknown, LinkHelper.Companion.getFlagResources("", ""));
    }

    /** A thread opens on each other site: title, subtitle, every post, back-links and quote links. */
    @Test public void otherSites() {
        // Each entry is site, board without slashes, and thread number; each stored OP's subject
        // is the site name, which doubles as the assertion message.
        String[][] threads = {{"8chan", "omnichan", "1"}, {"420chan", "weed", "100"}, {"Lainchan", "sec", "1"},
                {"Wizardchan", "wiz", "1"}};
        for (String[] t : threads) {
            ChanThread stored = server.site(t[0]).board(t[1]).thread(Long.parseLong(t[2]));
            ThreadActivity a = open(t[0], "/" + t[1] + "/", Long.parseLong(t[2]));
            assertEquals(t[0], stored.op().subject, a.getSupportActionBar().getTitle().toString());
            assertEquals("/" + t[1] + "/" + t[2], a.getSupportActionBar().getSubtitle().toString());
            // Every stored post must be shown, so the counts compare the server's data with the
            // adapter.
            assertEquals(t[0], stored.posts().size(), a.getAdapter().getCatalogPosts().size());
            assertEquals(t[0], "1 reply", text(row(a, 0), R.id.replies));
            // Each thread's first reply quotes the OP, so its quote link value is the thread
            // number.
            assertEquals(t[0], t[2], span(row(a, 1), QuoteLink.class).getValue());
        }
    }
}
