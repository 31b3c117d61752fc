/*
 * These Robolectric tests drive bookmarks through four paths: ThreadActivity's star button, the
 * navigation drawer of MainActivity and ThreadActivity, BookmarkActivity's reorderable list, and
 * ChanDatabase called directly. Before each test, fresh() drops the cached ChanDatabase and
 * default EventBus instances, tears down Glide and starts TestServer. The static helpers seed
 * rows, read back the stored threads and drawer rows, and open activities. Storing, loading and
 * drawer updates land later, so the tests poll with TestSupport.waitUntil or idle the main looper
 * before asserting.
 */
package one.phobos.omnichan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.*;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import java.util.*;
import java.util.concurrent.TimeUnit;
import one.phobos.omnichan.activities.*;
import one.phobos.omnichan.api.Site;
import one.phobos.omnichan.cache.*;
import one.phobos.omnichan.event.BookmarkAction;
import one.phobos.omnichan.models.BookmarkPost;
import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Bookmarks (the thread's star, the drawer, the bookmarks screen). */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Clearing the two static singletons stops a database handle or bus registrations from an
     * earlier test reaching this one through getCache or EventBus.getDefault.
     */
    @Before public void fresh() {
        ReflectionHelpers.setStaticField(ChanDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Glide keeps loaders and connections across tests unless torn down, and thumbnails here
        // are fetched from TestServer.
        Glide.tearDown();
        TestServer.start();
    }

    /**
     * Every helper and test reads the same app-wide ChanDatabase through the getCache extension on
     * the application context.
     */
    static ChanDatabase db() {
        return ContextCacheKt.getCache(RuntimeEnvironment.getApplication());
    }

    /** Stores bookmarks as the drawer's undo does: (id, thread, subject, comment, photo) each, positions in order. */
    static void seed(Object... rows) {
        // Arguments come in groups of five, and i / 5 becomes the stored position. For example,
        // seed(7, "111", …, 3, "222", …) stores id 7 at position 0 and id 3 at position 1, both on
        // site "4chan", board "/g/", with one fixed time. A count that is not a multiple of five
        // fails with an index error, and wrong types fail with a cast error.
        for (int i = 0; i < rows.length; i += 5) {
            db().addBookmark(new BookmarkPost((Integer) rows[i], i / 5, "4chan", "/g/", (String) rows[i + 1], 1500000000L,
                    (String) rows[i + 2], (String) rows[i + 3], (byte[]) rows[i + 4]));
        }
        // Adding may complete asynchronously, so this waits until the count equals the number of
        // groups; that only works when the store starts empty.
        TestSupport.waitUntil("bookmarks stored", () -> db().getBookmarkCount() == rows.length / 5);
    }

    /**
     * Threads come back in the order getBookmarks returns them, which the tests compare against
     * stored positions.
     */
    static List<String> storedThreads() {
        List<String> threads = new ArrayList<>();
        for (BookmarkPost b : db().getBookmarks()) threads.add(b.getThread());
        return threads;
    }

    static Menu drawer(Activity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    /** The drawer's bookmark rows, as "board+thread: subject or comment". */
    static List<String> drawerRows(Activity a) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer(a).size(); i++) {
            MenuItem item = drawer(a).getItem(i);
            // Only rows in the bookmark_list group count, and the group's nav_bookmark item is
            // skipped because it is the header that carries the clear button.
            if (item.getGroupId() != R.id.bookmark_list || item.getItemId() == R.id.nav_bookmark) continue;
            View v = item.getActionView();
            // Each row reads its two text views from the item's action view, giving for instance
            // "/g/222: second comment".
            rows.add(((TextView) v.findViewById(R.id.bookmarkThread)).getText() + ": " + ((TextView) v.findViewById(R.id.bookmarkText)).getText());
        }
        return rows;
    }

    static ThreadActivity openThread(String chan, String board, String thread) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
                .putExtra("board", board).putExtra("chan", chan).putExtra("thread", thread);
        // setup() runs the activity through create, start and resume; the wait then covers the
        // posts arriving from TestServer.
        ThreadActivity t = Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
        TestSupport.waitUntil("the thread's posts", () -> !t.getAdapter().getCatalogPosts().isEmpty());
        return t;
    }

    static MenuItem star(ThreadActivity t) {
        return ((Toolbar) t.findViewById(R.id.toolbar_board)).getMenu().findItem(R.id.starButton);
    }

    /**
     * Covers one pin/unpin cycle with the first-time tutorial, a re-pin that shows no tutorial,
     * and a pin made offline in sfw mode that stores an empty photo.
     */
    @Test public void starPinsTheThreadAndUnpinsIt() {
        ThreadActivity t = openThread("4chan", "/an/", "1000");
        MenuItem star = star(t);
        // The first selection pins the thread.
        t.onOptionsItemSelected(star);
        TestSupport.waitUntil("the drawer entry", () -> drawerRows(t).size() == 1);
        assertEquals(List.of("/an/1000: Cat thread"), drawerRows(t));
        BookmarkPost b = db().getBookmarks().get(0);
        // The stored time is the post's time on the server, and the photo holds the fetched
        // thumbnail's bytes.
        assertEquals(TestServer.server().site("4chan").board("an").post(1000).time, b.getTime());
        assertTrue(b.getPhoto().length > 0);
        // The star's icon switches to the filled drawable once pinned.
        assertEquals(R.drawable.ic_star_fill, shadowOf(star.getIcon()).getCreatedFromResId());
        // The one-time tutorial, over the drawer opened on the new entry (drawn a frame after its slide).
        assertEquals(t.getString(R.string.bookmark_tutorial_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View decor = t.getWindow().getDecorView();
        // Drawing the whole decor view into a bitmap of its own size forces a layout and draw
        // pass, which the drawer needs before its open state can be checked.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
        assertTrue(((DrawerLayout) t.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        // Selecting again unpins; after idling, the drawer, the store and the icon all reflect the
        // removal without any wait.
        t.onOptionsItemSelected(star);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), drawerRows(t));
        assertEquals(List.of(), storedThreads());
        assertEquals(R.drawable.ic_star_border, shadowOf(star.getIcon()).getCreatedFromResId());

        // Forgetting earlier dialogs makes the null check below prove that a second pin shows no
        // tutorial.
        ShadowAlertDialog.reset();
        t.onOptionsItemSelected(star);
        TestSupport.waitUntil("pinned again", () -> drawerRows(t).size() == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A fresh ThreadActivity for the same thread reads the pinned state on start and shows the
        // filled star.
        assertEquals(R.drawable.ic_star_fill, shadowOf(star(openThread("4chan", "/an/", "1000")).getIcon()).getCreatedFromResId());

        // A thread whose picture can't be fetched is pinned without it (sfw mode: the list loads no picture).
        PreferenceManager.getDefaultSharedPreferences(t).edit().putBoolean("sfw_mode_preference", true).commit();
        ThreadActivity bread = openThread("4chan", "/ck/", "2000");
        Glide.tearDown(); // no connection kept from earlier pictures
        // While offline, the thumbnail fetch fails, so the test waits on isBookmarked rather than
        // on the drawer.
        TestServer.offline();
        bread.onOptionsItemSelected(star(bread));
        TestSupport.waitUntil("the second pin", () -> db().isBookmarked("4chan", "/ck/", "2000"));
        TestServer.start();
        // Index 1 is this second pin, after /an/1000 at index 0; a failed picture is stored as an
        // empty array, not as null.
        assertEquals(0, db().getBookmarks().get(1).getPhoto().length);
    }

    /** A reply through the thread's FAB, as PostActivity hands it back. */
    static void reply(ThreadActivity t, String no) {
        // The click starts PostActivity for a result; idling lets the start be recorded before the
        // result is handed back.
        t.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The result carries the new post's number under "threadReply", as PostActivity returns
        // it.
        shadowOf(t).receiveResult(shadowOf(t).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("threadReply", no));
    }

    /**
     * The first reply in an unpinned thread asks about bookmarking; answering no suppresses the
     * question for later replies and pins nothing.
     */
    @Test public void autoBookmarkAsksOnceAndNoMeansNever() {
        ThreadActivity t = openThread("4chan", "/ck/", "2000");
        reply(t, "2001");
        TestSupport.waitUntil("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Resetting means the later null check only sees a dialog raised by the second reply.
        ShadowAlertDialog.reset();
        reply(t, "2001");
        // Adapter position 1 is the reply post, highlighted once the thread reloads.
        TestSupport.waitUntil("the reply shown", () -> t.getAdapter().getHighlightPosition() == 1);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(db().isBookmarked("4chan", "/ck/", "2000"));

        // A reply after which the thread can't be loaded leaves the list empty, and the screen carries on.
        TestServer.offline();
        reply(t, "2002");
        TestSupport.waitUntil("the failed reload", () -> t.getAdapter().getCatalogPosts().isEmpty());
        ShadowLooper.idleMainLooper();
        TestServer.start();
        assertFalse(t.isFinishing());
    }

    /**
     * Idling after setup lets the drawer's bookmark rows be filled before callers read them.
     */
    static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test public void drawerListsOpensAndClearsBookmarksWithUndo() {
        // Id 7 has only a subject, and id 3 has only a comment.
        seed(7, "111", "First", "", new byte[0], 3, "222", "", "second comment", new byte[0]);
        MainActivity main = launchMain();
        // A row shows the subject and falls back to the comment when the subject is empty.
        List<String> rows = List.of("/g/111: First", "/g/222: second comment");
        assertEquals(rows, drawerRows(main));
        // Drawer items use the bookmark id as their menu id, so item 3 is thread 222.
        main.onNavigationItemSelected(drawer(main).findItem(3));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(List.of("/g/", "222", "4chan"), List.of(open.getStringExtra("board"), open.getStringExtra("thread"), open.getStringExtra("chan")));

        // The header's clear button removes every bookmark at once and offers undo in a snackbar.
        drawer(main).findItem(R.id.nav_bookmark).getActionView().findViewById(R.id.clearBookmarks).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), drawerRows(main));
        assertEquals(List.of(), storedThreads());
        assertEquals("Bookmarks deleted", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        main.findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitUntil("bookmarks restored", () -> db().getBookmarkCount() == 2);
        // Undo restores the rows in their old positions.
        assertEquals(List.of("111", "222"), storedThreads());
        assertEquals(rows, drawerRows(main));
        // Item 7 still opens thread 111, so the restored rows keep their ids.
        main.onNavigationItemSelected(drawer(main).findItem(7));
        assertEquals("111", shadowOf(main).getNextStartedActivity().getStringExtra("thread"));

        // In a thread's drawer the restored bookmarks' ADD events find their rows already there.
        ThreadActivity t = openThread("4chan", "/an/", "1000");
        drawer(t).findItem(R.id.nav_bookmark).getActionView().findViewById(R.id.clearBookmarks).performClick();
        ShadowLooper.idleMainLooper();
        t.findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitUntil("bookmarks restored", () -> db().getBookmarkCount() == 2);
        // A second of idling lets the restored bookmarks' events reach the thread's drawer.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(rows, drawerRows(t));
    }

    @Test public void drawerHidesBookmarkImagesInSfwMode() {
        // Id 1 is stored with three bytes of photo, so the test can see that the bytes are not
        // displayed.
        seed(1, "111", "A", "", new byte[] {1, 2, 3});
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sfw_mode_preference", true).apply();
        // findItem(1) finds the row by bookmark id.
        ImageView thumb = drawer(launchMain()).findItem(1).getActionView().findViewById(R.id.bookmarkThumbnail);
        // What the thumbnail was asked to show (Glide's request for the view): the placeholder, not the picture.
        assertEquals((Object) R.drawable.image_hidden, ReflectionHelpers.getField(thumb.getTag(), "model"));
    }

    /**
     * Selecting the header item in MainActivity starts BookmarkActivity. The recorded intent then
     * builds it, and the controller is returned so a test can pause and stop the screen.
     */
    static ActivityController<BookmarkActivity> openManager() {
        MainActivity main = launchMain();
        main.onNavigationItemSelected(drawer(main).findItem(R.id.nav_bookmark));
        ActivityController<BookmarkActivity> c = Robolectric.buildActivity(BookmarkActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static RecyclerView list(BookmarkActivity a) {
        // The list is found as the first child of the content view's first child, so this depends
        // on that layout nesting.
        return (RecyclerView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static RecyclerView.ViewHolder row(BookmarkActivity a, int i) {
        // Idling first lays out pending adapter changes; a position that is not laid out yields
        // null.
        ShadowLooper.idleMainLooper();
        return list(a).findViewHolderForAdapterPosition(i);
    }

    @Test public void bookmarksScreenReordersRemovesOpensAndClears() {
        // Threads 111, 222 and 333 with subjects A, B and C sit at positions 0, 1 and 2.
        seed(1, "111", "A", "", new byte[0], 2, "222", "B", "", new byte[0], 3, "333", "C", "", new byte[0]);
        ActivityController<BookmarkActivity> c = openManager();
        BookmarkActivity screen = c.get();
        assertEquals("B", ((TextView) row(screen, 1).itemView.findViewById(R.id.bookmarkSubject)).getText().toString());
        // The drag-and-swipe callback is read from ItemTouchHelper's private mCallback field, so
        // moves and swipes can be called without gestures.
        ItemTouchHelper.Callback touch = ReflectionHelpers.getField(screen.getAdapter().getTouchHelper(), "mCallback");
        assertTrue(touch.onMove(list(screen), row(screen, 0), row(screen, 2)));
        // After moving 111 to the end, the list reads 222, 333, 111, so this swipe removes 222.
        touch.onSwiped(row(screen, 0), ItemTouchHelper.LEFT);
        ShadowLooper.idleMainLooper();
        // The store already lacks 222 but still holds the old order; the move itself is not yet
        // written.
        assertEquals(List.of("111", "333"), storedThreads());
        assertEquals(2, screen.getAdapter().getItemCount());
        c.pause().stop();
        // Stopping the screen writes the list's order, so 333 now comes before 111.
        assertEquals(List.of("333", "111"), storedThreads());

        screen = openManager().get();
        // On a freshly opened screen, row 1 is thread 111; tapping it opens that thread and
        // finishes the list.
        row(screen, 1).itemView.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("111", open.getStringExtra("thread"));
        assertTrue(screen.isFinishing());

        screen = openManager().get();
        // A PopupMenu serves only as a source of an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertEquals("Clear All", menu.getItem(0).getTitle().toString());
        // "Clear All" empties the store and finishes the screen.
        screen.onOptionsItemSelected(menu.getItem(0));
        assertEquals(List.of(), storedThreads());
        assertTrue(screen.isFinishing());
    }

    /**
     * Records the position field of DELETE events; the database test shows that for removals this
     * field carries the bookmark's id.
     */
    public static class Deleted {
        final List<Integer> ids = new ArrayList<>();

        @Subscribe public void on(BookmarkAction a) {
            if (a.getType() == BookmarkAction.DELETE) ids.add(a.getPosition());
        }
    }

    @Test public void databaseRemovesEveryRowOfAThreadAndReportsEachId() {
        // Thread 111 is stored twice, under ids 4 and 6, with id 5 for thread 222 between them.
        seed(4, "111", "A", "", new byte[0], 5, "222", "B", "", new byte[0], 6, "111", "A again", "", new byte[0]);
        Deleted deleted = new Deleted();
        EventBus.getDefault().register(deleted);
        assertTrue(db().isBookmarked("4chan", "/g/", "111"));
        db().removeBookmarks(Site.lookup.forTitle("4chan"), "/g/", "111");
        // Checked straight after the call with no wait, so both events reach the subscriber before
        // removeBookmarks returns, in id order.
        assertEquals(List.of(4, 6), deleted.ids);
        assertEquals(List.of("222"), storedThreads());
        assertFalse(db().isBookmarked("4chan", "/g/", "111"));
        // The untouched row keeps its id, 5, and its subject.
        assertEquals("B", db().getBookmarkById(5).getSubject());
    }
}
