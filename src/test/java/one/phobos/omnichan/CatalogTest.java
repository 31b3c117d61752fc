/*
 * Robolectric tests of CatalogActivity against TestServer cover opening a board from MainActivity,
 * each site's catalog with a fetched title, search, a sort order stored in preferences, switching
 * grid and list layouts, pull-down and button reloads, and hiding threads with undo and a restore
 * from settings. Other tests call the comparators, filterPosts and the hidden-thread table without
 * a server. The rows helper forces a fixed-size layout and joins the visible cards' subjects, and
 * the tests poll that string until a reload lands.
 */
package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.google.gson.Gson;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import one.phobos.omnichan.activities.CatalogActivity;
import one.phobos.omnichan.activities.MainActivity;
import one.phobos.omnichan.activities.SettingsActivity;
import one.phobos.omnichan.cache.CacheKt;
import one.phobos.omnichan.cache.ChanDatabase;
import one.phobos.omnichan.models.ChanPost;
import one.phobos.omnichan.models.Filter;
import one.phobos.omnichan.models.Post;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import standin.imageboard.ChanThread;
import standin.imageboard.ImageboardServer;

/** A board's catalog and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    private static void idle() {
        // A hundred milliseconds of main-looper time runs queued UI work and short delays before
        // the screen is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The intent a board row of MainActivity builds (adapter/BoardListAdapter.kt). */
    private static Intent boardRow(String board, String title, String chan) {
        Intent i = new Intent().putExtra("board", board).putExtra("chan", chan);
        // A null title leaves the extra out, so the activity must fetch the title itself.
        return title == null ? i : i.putExtra("title", title);
    }

    private static CatalogActivity open(Intent intent) {
        CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        // Waits until at least one card is laid out, so callers start from a loaded catalog.
        TestSupport.waitUntil("catalog", () -> !rows(a).isEmpty());
        return a;
    }

    /** Post numbers of the cards on screen, top to bottom. */
    private static String rows(CatalogActivity a) {
        idle();
        RecyclerView list = a.findViewById(R.id.catalog);
        // Robolectric lays nothing out by itself, so the list is measured and laid out at a fixed
        // 1000×8000. Only attached children are read, which is why the height is large enough for
        // every card.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = list.getChildAt(i).findViewById(R.id.subject);
            out.add(subject.getText().toString());
        }
        // The subjects are joined with commas, giving for instance "Cat thread,Dog thread".
        return String.join(",", out);
    }

    private static Menu menu(CatalogActivity a) {
        // Idling lets the toolbar menu be inflated before items are looked up.
        idle();
        return ((Toolbar) a.findViewById(R.id.toolbar_board)).getMenu();
    }

    private static void reloaded(CatalogActivity a, String expected) {
        // Polls until the on-screen order equals the expected string exactly.
        TestSupport.waitUntil(expected, () -> expected.equals(rows(a)));
    }

    private static Post post(String json) {
        return new Gson().fromJson(json, ChanPost.class);
    }

    private static String order(List<Post> posts, Comparator<Post> c) {
        // Sorting a copy leaves the caller's list unchanged, and the result is the post numbers
        // joined with commas.
        List<Post> sorted = new ArrayList<>(posts);
        sorted.sort(c);
        return sorted.stream().map(Post::getNo).collect(Collectors.joining(","));
    }

    /** A tap on a board row opens its catalog (title, threads, thumbnails). */
    @Test
    public void tapBoardOpensItsCatalog() {
        ImageboardServer server = TestServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView boards = main.findViewById(R.id.board_list);
        // The board list loads asynchronously, so the looper is idled on every poll until rows
        // appear.
        TestSupport.waitUntil("boards", () -> {
            idle();
            return boards.getChildCount() > 0;
        });
        for (int i = 0; i < boards.getChildCount(); i++) {
            View row = boards.getChildAt(i);
            // The test clicks the row whose name reads "/an/".
            if (((TextView) row.findViewById(R.id.boardName)).getText().toString().equals("/an/")) {
                row.performClick();
            }
        }
        CatalogActivity a = open(shadowOf(main).getNextStartedActivity());
        assertEquals("/an/ - Animals & Nature", a.getSupportActionBar().getTitle().toString());
        assertEquals("Cat thread,Dog thread", rows(a));
        // Thumbnail loading is checked through the server's request log: a GET of an /an/
        // thumbnail answered with 200.
        TestSupport.waitUntil("thumbnails", () -> server.requests().stream()
                .anyMatch(r -> r.matches("GET https://i.4cdn.org/an/\\d+s.jpg 200")));
    }

    /** The same for the other sites: catalog parsed, missing title fetched. */
    @Test
    public void eachSiteCatalogLoadsWithItsFetchedTitle() {
        TestServer.start();
        // Each row holds the site, the board, the expected fetched title and one thread subject
        // expected in the catalog.
        String[][] sites = {{"8chan", "/omnichan/", "Omnichan", "Welcome to /omnichan/"},
                {"420chan", "/weed/", "Cannabis Discussion", "Grow thread"},
                {"Lainchan", "/sec/", "Security", "Privacy general"},
                {"Wizardchan", "/wiz/", "General", "Daily thread"}};
        for (String[] s : sites) {
            CatalogActivity a = open(boardRow(s[1], null, s[0]));
            TestSupport.waitUntil(s[0] + " title", () -> !a.getBoardTitle().isEmpty());
            assertEquals(s[1] + " - " + s[2], a.getSupportActionBar().getTitle().toString());
            // The message includes the site and the rows, so a failure shows what loaded.
            assertTrue(s[0] + ": " + rows(a), Arrays.asList(rows(a).split(",")).contains(s[3]));
        }
    }

    @Test
    public void searchShowsOnlyMatchingThreads() {
        TestServer.start();
        CatalogActivity a = open(boardRow("/an/", "Animals & Nature", "4chan"));
        SearchView search = (SearchView) menu(a).findItem(R.id.searchButton).getActionView();
        // "DOGS ARE" matches thread 1002, whose comment is "Dogs are better." but whose subject is
        // not, so the search reads comments and ignores case.
        search.setQuery("DOGS ARE", false);
        assertEquals("Dog thread", rows(a));
        // Clearing the query brings back every thread.
        search.setQuery("", false);
        assertEquals("Cat thread,Dog thread", rows(a));
    }

    @Test
    public void sortOrderIsStoredAndApplied() {
        TestServer.start();
        CatalogActivity a = open(boardRow("/an/", "Animals & Nature", "4chan"));
        MenuItem newest = menu(a).findItem(R.id.sort_newest);
        a.onOptionsItemSelected(newest);
        // Sorting newest first puts Dog thread (1002) before Cat thread (1000).
        reloaded(a, "Dog thread,Cat thread");
        assertEquals("newest", PreferenceManager.getDefaultSharedPreferences(a).getString("catalog_order", ""));
        // A new activity reads the stored "catalog_order" and applies it from the start.
        CatalogActivity again = open(boardRow("/an/", "Animals & Nature", "4chan"));
        assertEquals("Dog thread,Cat thread", rows(again));
        assertTrue(menu(again).findItem(R.id.sort_newest).isChecked());
    }

    @Test
    public void catalogAndBoardModeSwitchRebuildsTheScreen() {
        TestServer.start();
        CatalogActivity a = open(boardRow("/an/", "Animals & Nature", "4chan"));
        a.onOptionsItemSelected(menu(a).findItem(3476347)); // "Catalog mode"
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("catalog_mode", false));
        // Switching mode stores the flag, finishes this activity and starts a new one, which the
        // recorded intent then opens.
        assertTrue(a.isFinishing());
        CatalogActivity grid = open(shadowOf(a).getNextStartedActivity());
        RecyclerView list = grid.findViewById(R.id.catalog);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        int replies = TestServer.server().site("4chan").board("an").thread(1000).replies();
        // In the grid, a card's replies view shows the server's reply count followed by " R".
        assertEquals(replies + " R", ((TextView) list.getChildAt(0).findViewById(R.id.replies)).getText().toString());
        grid.onOptionsItemSelected(menu(grid).findItem(3476348)); // "Board mode"
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(a).getBoolean("catalog_mode", true));
        CatalogActivity board = open(shadowOf(grid).getNextStartedActivity());
        assertTrue(!(((RecyclerView) board.findViewById(R.id.catalog)).getLayoutManager() instanceof GridLayoutManager));
    }

    /** A thread made sticky on the server comes first after the reload. */
    @Test
    public void pullDownAndReloadButtonReloadTheCatalog() throws Exception {
        ImageboardServer server = TestServer.start();
        CatalogActivity a = open(boardRow("/an/", "Animals & Nature", "4chan"));
        ChanThread dog = server.site("4chan").board("an").thread(1002);
        // The try/finally clears the sticky flag on the shared server thread even when an
        // assertion fails.
        try {
            dog.sticky = true;
            // The refresh listener sits in SwipeRefreshLayout's private mListener field, so it is
            // called directly, as a pull-down gesture would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipeContainer))).onRefresh();
            reloaded(a, "Dog thread,Cat thread");
            dog.sticky = false;
            // After the flag is cleared, the reload button restores the normal order.
            a.onOptionsItemSelected(menu(a).findItem(R.id.reloadButton));
            reloaded(a, "Cat thread,Dog thread");
        } finally {
            dog.sticky = false;
        }
    }

    @Test
    public void hideThreadWithUndoAndRestoreAllFromSettings() {
        TestServer.start();
        CatalogActivity a = open(boardRow("/an/", "Animals & Nature", "4chan"));
        RecyclerView list = a.findViewById(R.id.catalog);
        // Opens the first card's overflow popup and calls its listener with the item titled
        // "Hide".
        Runnable hideFirst = () -> {
            list.getChildAt(0).findViewById(R.id.imageButton).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            MenuItem hide = null;
            for (int i = 0; i < popup.getMenu().size(); i++) {
                if (popup.getMenu().getItem(i).getTitle().toString().equals("Hide")) {
                    hide = popup.getMenu().getItem(i);
                }
            }
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(hide);
        };
        hideFirst.run();
        assertEquals("Dog thread", rows(a));
        // The hidden thread is recorded by number, per site and board.
        assertEquals(Arrays.asList("1000"), CacheKt.getCache(a).getHiddenThreads("4chan", "/an/"));
        a.findViewById(R.id.snackbar_action).performClick(); // UNDO
        assertEquals("Cat thread,Dog thread", rows(a));
        assertTrue(CacheKt.getCache(a).getHiddenThreads("4chan", "/an/").isEmpty());

        hideFirst.run();
        // The hidden thread stays hidden across a full reload.
        a.onOptionsItemSelected(menu(a).findItem(R.id.reloadButton));
        reloaded(a, "Dog thread");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference restore = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(""))
                .findPreference("show_all_threads");
        // The "show_all_threads" preference clears the hidden threads, so the next reload shows
        // both again.
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        a.onOptionsItemSelected(menu(a).findItem(R.id.reloadButton));
        reloaded(a, "Cat thread,Dog thread");
    }

    @Test
    public void catalogOrders() {
        List<Post> posts = Arrays.asList(
                post("{no:'1', time:10, last_modified:50, replies:3, images:1, omitted_images:0}"),
                post("{no:'2', time:30, last_modified:20, replies:9, images:2, omitted_images:5}"),
                post("{no:'3', time:20, last_modified:40, replies:1, images:4, omitted_images:0}"));
        // Ascending time gives 10, 20, 30 (posts 1, 3, 2), and descending gives the reverse.
        assertEquals("1,3,2", order(posts, new CatalogActivity.TimeAscendingComparator()));
        assertEquals("2,3,1", order(posts, new CatalogActivity.TimeDescendingComparator()));
        // Last-modified sorts descending: 50, 40, 20.
        assertEquals("1,3,2", order(posts, new CatalogActivity.LastModifiedComparator()));
        // Reply count sorts descending: 9, 3, 1.
        assertEquals("2,1,3", order(posts, new CatalogActivity.ReplyCountComparator()));
        // the larger of images and omitted_images counts: 5 > 4 > 1
        assertEquals("2,3,1", order(posts, new CatalogActivity.ImageCountComparator()));
    }

    @Test
    public void filtersMatchSubjectOrCommentAndHiddenThreadsArePerBoard() {
        // The activity is only constructed, not set up; filterPosts and the cache work without the
        // lifecycle.
        CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class).get();
        ChanDatabase db = CacheKt.getCache(a);
        List<Post> posts = Arrays.asList(post("{no:'1', sub:'Cat thread', com:'hi'}"),
                post("{no:'2', sub:'', com:'my <b>dog</b> barks'}"), post("{no:'3', sub:'birds', com:'tweet'}"));
        // With no filters stored, the same list comes back.
        assertEquals(posts, a.filterPosts(posts));
        List<Integer> both = Arrays.asList(Filter.FILTER_SUBJECT, Filter.FILTER_COMMENT);
        db.insertFilter(new Filter("cat", Arrays.asList(), true, Arrays.asList(), true, 0, both, false, true));
        db.insertFilter(new Filter("dog", Arrays.asList(), true, Arrays.asList(), true, 0, both, false, false));
        // "cat" matches post 1's subject, and "dog" matches post 2's comment inside <b> markup, so
        // only the birds post remains.
        assertEquals(Arrays.asList(posts.get(2)), a.filterPosts(posts));
        db.clearFilters();

        db.hideThread("4chan", "/x/", "1");
        // Hiding the same thread twice stores it twice, and one unhide removes both entries.
        db.hideThread("4chan", "/x/", "1");
        db.hideThread("4chan", "/y/", "2");
        // Hidden threads are kept per site and board, so "/x/" on another site is a separate list.
        db.hideThread("8chan", "/x/", "3");
        assertEquals(Arrays.asList("1", "1"), db.getHiddenThreads("4chan", "/x/"));
        db.unhideThread("4chan", "/x/", "1");
        assertEquals(Arrays.asList(), db.getHiddenThreads("4chan", "/x/"));
        assertEquals(Arrays.asList("2"), db.getHiddenThreads("4chan", "/y/"));
        db.clearHiddenThreads();
        // clearHiddenThreads empties every site's list, not just one board's.
        assertEquals(Arrays.asList(), db.getHiddenThreads("8chan", "/x/"));
    }
}
