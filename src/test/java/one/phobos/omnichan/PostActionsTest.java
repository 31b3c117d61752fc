/*
 * Covers the post popup menu and the thread's toolbar menu against the test server. Posts are
 * reached through the same steps as a finger tap: scroll to the row, wait for it, press its menu
 * button and take the latest PopupMenu. choose() then calls the menu's listener directly and
 * idles, which replaces the real tap. Deleting an own post needs a password saved for it in the
 * app database. The test therefore first posts through EightChan and collects the answer over
 * EventBus, and only after that opens the thread.
 */
package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import one.phobos.omnichan.activities.ThreadActivity;
import one.phobos.omnichan.api.EightChan;
import one.phobos.omnichan.event.ThreadRequest;
import one.phobos.omnichan.models.NewPost;
import one.phobos.omnichan.models.Post;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import standin.imageboard.ImageboardServer;

/** Deleting the user's own post, the post menu (copy, share, report) and the thread menu. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {

    /**
     * Delegates the per-test reset to PostingTest.fresh, so this class starts from the same state
     * as PostingTest.
     */
    @Before public void fresh() {
        PostingTest.fresh();
    }

    /** Opens a thread as a catalog card tap does, and waits for its posts. */
    static ActivityController<ThreadActivity> openThread(String chan, String board, String thread) {
        // Returns the controller rather than the activity, so each test can pause the screen when
        // it ends.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
                .putExtra("board", board).putExtra("chan", chan).putExtra("thread", thread);
        ActivityController<ThreadActivity> c = Robolectric.buildActivity(ThreadActivity.class, i).setup();
        TestSupport.waitUntil("the thread's posts", () -> !c.get().getAdapter().getCatalogPosts().isEmpty());
        return c;
    }

    /**
     * Position of post no in the adapter's list, or -1 when that post is absent.
     */
    static int indexOf(ThreadActivity t, String no) {
        return t.getAdapter().getCatalogPosts().stream().map(Post::getNo).collect(Collectors.toList()).indexOf(no);
    }

    /** Taps the menu button of post no's row and returns the popup menu it opens. */
    static PopupMenu postMenu(ThreadActivity t, String no) {
        RecyclerView list = t.findViewById(R.id.catalog);
        int index = indexOf(t, no);
        // Rows off screen have no view holder, so the list scrolls first and the next line waits
        // for the holder to exist.
        list.scrollToPosition(index);
        TestSupport.waitUntil("row of " + no, () -> list.findViewHolderForAdapterPosition(index) != null);
        list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.imageButton).performClick();
        ShadowLooper.idleMainLooper();
        // The latest popup is the one this click opened, since idling ran the click's work.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        return menu;
    }

    static void choose(PopupMenu menu, int id) {
        // Fires the menu's click listener with the item, as if the user picked it; idling then
        // runs what the listener posted.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Collects the sites' answers. */
    public static final class Answers {
        /**
         * Thread-safe list, because the answers may arrive on a thread other than the test's.
         */
        final List<ThreadRequest> done = new CopyOnWriteArrayList<>();

        @Subscribe public void on(ThreadRequest e) {
            // Keeps only events with code 101 and ignores all others.
            if (e.getCode() == 101) {
                done.add(e);
            }
        }
    }

    @Test public void deleteOwnPost() {
        ImageboardServer server = TestServer.start();
        // a reply made from the app earlier, stored as PostActivity stores it; seed reply 2 with a password that doesn't match
        Answers answers = new Answers();
        // Registered only around the post, then removed, so later events do not reach it.
        EventBus.getDefault().register(answers);
        // Replies to thread 1 through the app's own client. The answer carries the new post's
        // number in getThreadId and its password.
        EightChan.Companion.makePost(new NewPost("1", "", "", "", "mine, delete me", "/omnichan/", "", "", 0), "", "", null, true, null);
        TestSupport.waitUntil("the post", () -> !answers.done.isEmpty());
        EventBus.getDefault().unregister(answers);
        ThreadRequest mine = answers.done.get(0);
        // Stores the post as PostActivity does, with the password the server returned, so deleting
        // it must succeed.
        PostingTest.db().saveUserPost("8chan", "/omnichan/", "1", mine.getThreadId(), mine.getPassword());
        // Post 2 is stored with a password that the server's does not match.
        PostingTest.db().saveUserPost("8chan", "/omnichan/", "1", "2", "forgotten");

        ActivityController<ThreadActivity> c = openThread("8chan", "/omnichan/", "1");
        ThreadActivity t = c.get();
        // Post 1 is not stored as the user's, so its menu lacks the delete item.
        assertNull(postMenu(t, "1").getMenu().findItem(t.getDeleteMenuId()));
        PopupMenu menu = postMenu(t, mine.getThreadId());
        assertEquals("Delete", menu.getMenu().findItem(t.getDeleteMenuId()).getTitle().toString());
        // Delete first shows a confirmation, and nothing is sent until its positive button is
        // pressed.
        choose(menu, t.getDeleteMenuId());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t.getString(R.string.delete_confirmation_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The thread reloads after a delete, so the wait needs a non-empty list that no longer
        // holds the post.
        TestSupport.waitUntil("the thread reloaded without the post",
                () -> !t.getAdapter().getCatalogPosts().isEmpty() && indexOf(t, mine.getThreadId()) < 0);
        // The server must have dropped the post itself, not only the screen's list.
        assertNull(server.site("8chan").board("omnichan").post(Long.parseLong(mine.getThreadId())));

        choose(postMenu(t, "2"), t.getDeleteMenuId());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wrong password gets a refusal shown in a new dialog, and the server keeps post 2.
        TestSupport.waitUntil("the refusal", () ->
                "Wrong password…".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNotNull(server.site("8chan").board("omnichan").post(2));
        // Pauses the screen so it stops its work before the next test.
        c.pause();
    }

    @Test public void postMenuCopyShareReport() {
        TestServer.start();
        ActivityController<ThreadActivity> c = openThread("4chan", "/an/", "1000");
        ThreadActivity t = c.get();
        // Copy puts the post's text on the clipboard with its quote link first, shown as >>1000,
        // and confirms it with a toast.
        choose(postMenu(t, "1001"), t.getCopyMenuId());
        ClipboardManager cb = (ClipboardManager) t.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(">>1000\nMy cat sleeps all day.", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Share wraps a send intent in a chooser, and its text is the post's address with a #p
        // anchor on the post number.
        choose(postMenu(t, "1001"), t.getShareMenuId());
        Intent chooser = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://boards.4chan.org/an/thread/1000#p1001", share.getStringExtra(Intent.EXTRA_TEXT));

        // Report opens the site's report page in a browser, with board and post number in the
        // query.
        choose(postMenu(t, "1001"), R.id.report_post);
        Intent report = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals("https://sys.4chan.org/an/imgboard.php?mode=report&no=1001", report.getDataString());
        c.pause();
    }

    @Test public void threadMenuShareAndOpenInBrowser() {
        TestServer.start();
        ActivityController<ThreadActivity> c = openThread("4chan", "/an/", "1002");
        ThreadActivity t = c.get();
        // the items of the thread's action bar, as the app's menu put them there
        Menu menu = ((android.support.v7.widget.Toolbar) t.findViewById(R.id.toolbar_board)).getMenu();
        // Thread share sends the thread's address without any post anchor.
        t.onOptionsItemSelected(menu.findItem(R.id.shareThread));
        Intent share = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://boards.4chan.org/an/thread/1002", share.getStringExtra(Intent.EXTRA_TEXT));

        // Must return true, which shows the item was handled, and it opens the same address in a
        // browser.
        assertTrue(t.onOptionsItemSelected(menu.findItem(R.id.openThreadBrowser)));
        Intent browser = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://boards.4chan.org/an/thread/1002", browser.getDataString());
        c.pause();
    }
}
