package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.GraphicsMode;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import one.phobos.omnichan.activities.BookmarkActivity;
import one.phobos.omnichan.activities.MainActivity;
import one.phobos.omnichan.activities.ThreadActivity;
import one.phobos.omnichan.api.Site;
import one.phobos.omnichan.cache.ChanDatabase;
import one.phobos.omnichan.cache.ContextCacheKt;
import one.phobos.omnichan.event.BookmarkAction;
import one.phobos.omnichan.models.BookmarkPost;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 29-31: bookmarks (the thread's star, the drawer, the bookmarks screen). */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    @Before public void fresh() {
        // Process-wide singletons: drop what a previous test left behind.
        ReflectionHelpers.setStaticField(ChanDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    static ChanDatabase db() {
        return ContextCacheKt.getCache(RuntimeEnvironment.getApplication());
    }

    /** Stores bookmarks the way the drawer's undo does; each is (id, thread, subject, comment). */
    static void seed(Object... rows) {
        for (int i = 0; i < rows.length; i += 4) {
            db().addBookmark(new BookmarkPost((Integer) rows[i], i / 4, "4chan", "/g/", (String) rows[i + 1], 1500000000L,
                    (String) rows[i + 2], (String) rows[i + 3], new byte[0]));
        }
        TestSupport.waitUntil("bookmarks stored", () -> db().getBookmarkCount() == rows.length / 4);
    }

    static List<String> storedThreads() {
        List<String> threads = new ArrayList<>();
        for (BookmarkPost b : db().getBookmarks()) threads.add(b.getThread());
        return threads;
    }

    /** The drawer's bookmark rows, as "thread text: subject-or-comment". */
    static List<String> drawerRows(MainActivity main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() != R.id.bookmark_list || item.getItemId() == R.id.nav_bookmark) continue;
            View v = item.getActionView();
            rows.add(((TextView) v.findViewById(R.id.bookmarkThread)).getText() + ": " + ((TextView) v.findViewById(R.id.bookmarkText)).getText());
        }
        return rows;
    }

    static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test public void drawerListsOpensAndClearsBookmarksWithUndo() {
        seed(7, "111", "First", "", 3, "222", "", "second comment");
        MainActivity main = launchMain();
        assertEquals(List.of("/g/111: First", "/g/222: second comment"), drawerRows(main));

        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(3));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/g/", open.getStringExtra("board"));
        assertEquals("222", open.getStringExtra("thread"));
        assertEquals("4chan", open.getStringExtra("chan"));

        nav.getMenu().findItem(R.id.nav_bookmark).getActionView().findViewById(R.id.clearBookmarks).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), drawerRows(main));
        assertEquals(List.of(), storedThreads());
        assertEquals("Bookmarks deleted", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        main.findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitUntil("bookmarks restored", () -> db().getBookmarkCount() == 2);
        assertEquals(List.of("111", "222"), storedThreads());
        assertEquals(List.of("/g/111: First", "/g/222: second comment"), drawerRows(main));
        // A restored row still opens its own thread.
        main.onNavigationItemSelected(nav.getMenu().findItem(7));
        assertEquals("111", shadowOf(main).getNextStartedActivity().getStringExtra("thread"));
    }

    static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static ActivityController<BookmarkActivity> openManager() {
        MainActivity main = launchMain();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_bookmark));
        Intent i = shadowOf(main).getNextStartedActivity();
        ActivityController<BookmarkActivity> c = Robolectric.buildActivity(BookmarkActivity.class, i).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static RecyclerView.ViewHolder row(BookmarkActivity a, int i) {
        ShadowLooper.idleMainLooper();
        return findList(a.getWindow().getDecorView()).findViewHolderForAdapterPosition(i);
    }

    @Test public void bookmarksScreenReordersRemovesOpensAndClears() {
        seed(1, "111", "A", "", 2, "222", "B", "", 3, "333", "C", "");
        ActivityController<BookmarkActivity> c = openManager();
        BookmarkActivity screen = c.get();
        assertEquals("B", ((TextView) row(screen, 1).itemView.findViewById(R.id.bookmarkSubject)).getText().toString());
        ItemTouchHelper.Callback touch = ReflectionHelpers.getField(screen.getAdapter().getTouchHelper(), "mCallback");
        RecyclerView list = findList(screen.getWindow().getDecorView());
        assertTrue(touch.onMove(list, row(screen, 0), row(screen, 2)));
        touch.onSwiped(row(screen, 0), ItemTouchHelper.LEFT);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("111", "333"), storedThreads());
        assertEquals(2, screen.getAdapter().getItemCount());
        c.pause().stop();
        assertEquals(List.of("333", "111"), storedThreads());

        screen = openManager().get();
        row(screen, 1).itemView.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("111", open.getStringExtra("thread"));
        assertTrue(screen.isFinishing());

        screen = openManager().get();
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.getItem(0));
        assertEquals("Clear All", menu.getItem(0).getTitle().toString());
        assertEquals(List.of(), storedThreads());
        assertTrue(screen.isFinishing());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void drawerHidesBookmarkImagesInSfwMode() {
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        db().addBookmark(new BookmarkPost(1, 0, "4chan", "/g/", "111", 1500000000L, "A", "", jpeg.toByteArray()));
        TestSupport.waitUntil("stored", () -> db().getBookmarkCount() == 1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sfw_mode_preference", true).apply();
        MainActivity main = launchMain();
        ImageView thumb = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(1).getActionView()
                .findViewById(R.id.bookmarkThumbnail);
        TestSupport.waitUntil("thumbnail", () -> thumb.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The grey placeholder, not the red picture.
        assertEquals(Color.red(centre), Color.green(centre));
    }

    public static class Deleted {
        final List<Integer> ids = new ArrayList<>();
        @Subscribe public void on(BookmarkAction a) {
            if (a.getType() == BookmarkAction.DELETE) ids.add(a.getPosition());
        }
    }

    @Test public void databaseRemovesEveryRowOfAThreadAndReportsEachId() {
        seed(4, "111", "A", "", 5, "222", "B", "", 6, "111", "A again", "");
        Deleted deleted = new Deleted();
        EventBus.getDefault().register(deleted);
        assertTrue(db().isBookmarked("4chan", "/g/", "111"));
        db().removeBookmarks(Site.lookup.forTitle("4chan"), "/g/", "111");
        assertEquals(List.of(4, 6), deleted.ids);
        assertEquals(List.of("222"), storedThreads());
        assertEquals(false, db().isBookmarked("4chan", "/g/", "111"));
        assertNull(db().getBookmarkById(4));
        assertEquals("B", db().getBookmarkById(5).getSubject());
    }
}
