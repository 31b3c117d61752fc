package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import one.phobos.omnichan.activities.ThreadActivity;
import one.phobos.omnichan.api.EightChan;
import one.phobos.omnichan.cache.CacheKt;
import one.phobos.omnichan.event.ThreadRequest;
import one.phobos.omnichan.models.NewPost;
import one.phobos.omnichan.models.Post;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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

/** Jobs 26-28: deleting the user's own post, the post menu (copy, share, report) and the thread menu. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {

    /** Opens a thread as a catalog card tap does, and waits for its posts. */
    static ActivityController<ThreadActivity> openThread(String chan, String board, String thread) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
                .putExtra("board", board).putExtra("chan", chan).putExtra("thread", thread);
        ActivityController<ThreadActivity> c = Robolectric.buildActivity(ThreadActivity.class, i).setup();
        TestSupport.waitUntil("the thread's posts", () -> !c.get().getAdapter().getCatalogPosts().isEmpty());
        return c;
    }

    static int indexOf(ThreadActivity t, String no) {
        List<Post> posts = t.getAdapter().getCatalogPosts();
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).getNo().equals(no)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the menu button of post no's row and returns the popup menu it opens. */
    static PopupMenu postMenu(ThreadActivity t, String no) {
        RecyclerView list = t.findViewById(R.id.catalog);
        int index = indexOf(t, no);
        list.scrollToPosition(index);
        TestSupport.waitUntil("row of " + no, () -> list.findViewHolderForAdapterPosition(index) != null);
        list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.imageButton).performClick();
        ShadowLooper.idleMainLooper();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        return menu;
    }

    static void choose(PopupMenu menu, int id) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the answer of a client call. */
    public static final class Answers {
        final List<ThreadRequest> done = new CopyOnWriteArrayList<>();

        @Subscribe public void on(ThreadRequest e) {
            if (e.getCode() == 101) {
                done.add(e);
            }
        }

        ThreadRequest next() {
            TestSupport.waitUntil("the site's answer", () -> !done.isEmpty());
            return done.remove(0);
        }
    }

    @Test public void deleteOwnPost() {
        ImageboardServer server = TestServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // two replies made from the app earlier; the second's stored password no longer matches
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        EightChan.Companion.makePost(new NewPost("1", "", "", "", "mine, delete me", "/omnichan/", "", "", 0), "", "", null, true, null);
        ThreadRequest mine = answers.next();
        EightChan.Companion.makePost(new NewPost("1", "", "", "", "mine, wrong password", "/omnichan/", "", "", 0), "", "", null, true, null);
        ThreadRequest other = answers.next();
        EventBus.getDefault().unregister(answers);
        CacheKt.getCache(ctx).saveUserPost("8chan", "/omnichan/", "1", mine.getThreadId(), mine.getPassword());
        CacheKt.getCache(ctx).saveUserPost("8chan", "/omnichan/", "1", other.getThreadId(), "forgotten");

        ActivityController<ThreadActivity> c = openThread("8chan", "/omnichan/", "1");
        ThreadActivity t = c.get();
        Menu opMenu = postMenu(t, "1").getMenu();
        assertNull(opMenu.findItem(t.getDeleteMenuId()));
        PopupMenu menu = postMenu(t, mine.getThreadId());
        assertEquals("Delete", menu.getMenu().findItem(t.getDeleteMenuId()).getTitle().toString());
        choose(menu, t.getDeleteMenuId());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t.getString(R.string.delete_confirmation_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the thread reloaded without the post",
                () -> !t.getAdapter().getCatalogPosts().isEmpty() && indexOf(t, mine.getThreadId()) < 0);
        assertNull(server.site("8chan").board("omnichan").post(Long.parseLong(mine.getThreadId())));

        choose(postMenu(t, other.getThreadId()), t.getDeleteMenuId());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
                && "Wrong password…".equals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()));
        assertNotNull(server.site("8chan").board("omnichan").post(Long.parseLong(other.getThreadId())));
        c.pause();
    }

    @Test public void postMenuCopyShareReport() throws Exception {
        TestServer.start();
        ActivityController<ThreadActivity> c = openThread("4chan", "/an/", "1000");
        ThreadActivity t = c.get();
        assertNull(postMenu(t, "1001").getMenu().findItem(t.getDeleteMenuId()));

        choose(postMenu(t, "1001"), t.getCopyMenuId());
        ClipboardManager cb = (ClipboardManager) t.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(">>1000\nMy cat sleeps all day.", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        choose(postMenu(t, "1001"), t.getShareMenuId());
        Intent chooser = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://boards.4chan.org/an/thread/1000#p1001", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(postMenu(t, "1001"), R.id.report_post);
        Intent report = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals("https://sys.4chan.org/an/imgboard.php?mode=report&no=1001", report.getDataString());
        // the site answers that address with its report form for the post
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(
                new okhttp3.Request.Builder().url(report.getDataString()).build()).execute()) {
            assertTrue(r.body().string().contains("Report post No.1001 on /an/"));
        }
        c.pause();
    }

    @Test public void threadMenuShareAndOpenInBrowser() {
        TestServer.start();
        ActivityController<ThreadActivity> c = openThread("4chan", "/an/", "1002");
        ThreadActivity t = c.get();
        // the items of the thread's action bar, as the app's menu put them there
        Menu menu = ((android.support.v7.widget.Toolbar) t.findViewById(R.id.toolbar_board)).getMenu();
        t.onOptionsItemSelected(menu.findItem(R.id.shareThread));
        Intent chooser = shadowOf(t).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://boards.4chan.org/an/thread/1002", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(t.onOptionsItemSelected(menu.findItem(R.id.openThreadBrowser)));
        Intent browser = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://boards.4chan.org/an/thread/1002", browser.getDataString());
        assertFalse(t.isFinishing());
        c.pause();
    }
}
