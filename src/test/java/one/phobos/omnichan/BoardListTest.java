/*
 * Robolectric tests of the board list on MainActivity. They cover seeding the default boards at
 * first launch, the first-run and update dialogs, adding boards by name or from a site's list,
 * drag reordering, alphabetizing, swipe removal, clearing with undo and the grid/list switch, and
 * they call ChanDatabase directly. The static helpers drive the screen: launch goes through the
 * splash screen and waits for boards, row and press idle the main looper so posted work runs, and
 * assertBoards checks the screen order against the database order. Tests that add boards start
 * TestServer first.
 */
package one.phobos.omnichan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.View;
import android.widget.*;
import java.util.ArrayList;
import java.util.List;
import one.phobos.omnichan.activities.*;
import one.phobos.omnichan.adapter.BoardListAdapter;
import one.phobos.omnichan.addboard.AddBoardDialogFragment;
import one.phobos.omnichan.cache.*;
import one.phobos.omnichan.models.ChanBoardListItem;
import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The board list on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BoardListTest {
    /**
     * The boards seeded at first launch, in this order; they are already alphabetical, so
     * alphabetizing restores exactly this list.
     */
    static final List<String> DEFAULTS = List.of("/an/", "/ck/", "/diy/", "/omnichan/");

    @Before public void fresh() {
        // Nulling these static fields keeps a test from reusing the database instance or event bus
        // that an earlier test left behind.
        ReflectionHelpers.setStaticField(ChanDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** The launcher: SplashScreenActivity hands over to MainActivity, which loads the saved boards. */
    static ActivityController<MainActivity> launch() {
        // The intent that the splash screen starts is captured and reused, so MainActivity is
        // built the way the real launch builds it.
        Intent next = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The board list fills after setup returns, so launch returns only once the adapter shows
        // at least one board.
        TestSupport.waitUntil("boards", () -> adapter(c.get()).getItemCount() > 0);
        return c;
    }

    static RecyclerView list(MainActivity m) {
        return m.findViewById(R.id.board_list);
    }

    static BoardListAdapter adapter(MainActivity m) {
        return (BoardListAdapter) list(m).getAdapter();
    }

    static List<String> stored() {
        List<String> names = new ArrayList<>();
        // Reads the database directly, independent of what the adapter shows.
        for (ChanBoardListItem b : ContextCacheKt.getCache(RuntimeEnvironment.getApplication()).getBoards()) names.add(b.getBoard());
        return names;
    }

    /** The boards on screen and in the database, in order. */
    static void assertBoards(List<String> expected, MainActivity m) {
        List<String> shown = new ArrayList<>();
        for (ChanBoardListItem b : adapter(m).getBoards()) shown.add(b.getBoard());
        assertEquals(expected, shown);
        assertEquals(expected, stored());
    }

    static ItemTouchHelper.Callback touch(MainActivity m) {
        // Reads ItemTouchHelper's private mCallback so tests can call onMove and onSwiped directly
        // instead of simulating gestures.
        return ReflectionHelpers.getField(adapter(m).getTouchHelper(), "mCallback");
    }

    static RecyclerView.ViewHolder row(MainActivity m, int i) {
        // Idling first lets the RecyclerView finish pending layout, so the holder for position i
        // can be found.
        ShadowLooper.idleMainLooper();
        return list(m).findViewHolderForAdapterPosition(i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first launch seeds DEFAULTS and shows the first-run dialog. With the update_1_22
     * preference removed, the next launch keeps the stored boards and shows the v1.22 notes. A
     * third launch shows no dialog at all.
     */
    @Test public void launchSeedsDefaultsAndShowsFirstRunThenUpdateOnce() {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        assertBoards(DEFAULTS, main);
        assertEquals("/an/", text(row(main, 0).itemView, R.id.boardName));
        assertEquals(main.getString(R.string.first_run_title), shadowOf(dialog()).getTitle().toString());
        c.pause().stop().destroy();

        // A user of the previous version: boards saved, the 1.22 notes not seen yet.
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("update_1_22").apply();
        // Cleared so that dialog() cannot return the first-run dialog from the earlier launch.
        ShadowAlertDialog.reset();
        launch();
        assertEquals(DEFAULTS, stored());
        assertEquals("Omnichan v1.22", shadowOf(dialog()).getTitle().toString());
        // After this reset, a null latest dialog proves the third launch opened none.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** FAB -> the add-board dialog, with a site chosen in its spinner and a board typed. */
    static AlertDialog addDialog(MainActivity main, int site, String name) {
        // Each FAB click opens a new dialog, so dialog() is read again for every field.
        main.findViewById(R.id.fab).performClick();
        ((Spinner) dialog().findViewById(R.id.spinner)).setSelection(site);
        ((EditText) dialog().findViewById(R.id.board_text)).setText(name);
        return dialog();
    }

    static void clickForToast(View v) {
        // The result toast appears only after the add completes, so the count is taken before the
        // click and the helper waits for it to grow.
        int toasts = ShadowToast.shownToastCount();
        v.performClick();
        TestSupport.waitUntil("toast", () -> ShadowToast.shownToastCount() > toasts);
    }

    @Test public void addBoardByNameOnEachSite() {
        TestServer.start();
        MainActivity main = launch().get();
        // boards[i] is typed on spinner site i. The added titles show the sites in the order
        // 4chan, 8chan, 420chan, Lainchan, Wizardchan.
        String[] boards = {"g", "tech", "weed", "sec", "wiz"};
        for (int site = 0; site < boards.length; site++) {
            // The name is typed as " /g/", with a space and slashes, yet it is stored as "/g/".
            clickForToast(addDialog(main, site, " /" + boards[site] + "/").getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(main.getString(R.string.board_add_success), ShadowToast.getTextOfLatestToast());
        }
        // An unknown board shows the failure toast and leaves the list unchanged, as the assertion
        // below shows.
        clickForToast(addDialog(main, 0, "nosuchboard").getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(main.getString(R.string.board_add_fail), ShadowToast.getTextOfLatestToast());
        assertBoards(List.of("/an/", "/ck/", "/diy/", "/omnichan/", "/g/", "/tech/", "/weed/", "/sec/", "/wiz/"), main);
        List<String> added = new ArrayList<>();
        // The added boards take positions 4 to 8, after the four defaults.
        for (ChanBoardListItem b : adapter(main).getBoards().subList(4, 9)) added.add(b.getPosition() + " " + b.getChan() + " " + b.getTitle());
        assertEquals(List.of("4 4chan Technology", "5 8chan Technology", "6 420chan Cannabis Discussion",
                "7 Lainchan Security", "8 Wizardchan General"), added);
    }

    /** The add-board dialog's "show boards", loaded. */
    static AddBoardDialogFragment browse(MainActivity main, int site) {
        // The neutral button shows the site's boards; the name field stays empty.
        press(addDialog(main, site, ""), AlertDialog.BUTTON_NEUTRAL);
        AddBoardDialogFragment f = (AddBoardDialogFragment) main.getFragmentManager().findFragmentByTag("addboard");
        TestSupport.waitUntil("board list", () -> f.getBoardList().getAdapter().getItemCount() > 0);
        return f;
    }

    static List<String> rows(AddBoardDialogFragment f) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < f.getBoardList().getAdapter().getItemCount(); i++) {
            rows.add(text(f.getBoardList().findViewHolderForAdapterPosition(i).itemView, R.id.boardAndTitle));
        }
        return rows;
    }

    @Test public void browseASitesBoardsAddOneThenAllWithUndo() {
        TestServer.start();
        MainActivity main = launch().get();
        AddBoardDialogFragment f = browse(main, 0);
        assertEquals("\"/an/ - Animals & Nature\" is 4chan's board for animals, pets and nature.",
                text(f.getBoardList().findViewHolderForAdapterPosition(0).itemView, R.id.boardDesc));
        f.getView().findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();
        // On site 2, /b/ is hidden and the NSFW hint is shown until show_nsfw_boards is set.
        f = browse(main, 2);
        assertEquals(List.of("/weed/ - Cannabis Discussion", "/mu/ - Music"), rows(f));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.nsfwHiddenText).getVisibility());
        // Clicking a row adds that board and closes the fragment.
        clickForToast(f.getBoardList().findViewHolderForAdapterPosition(1).itemView);
        assertEquals(main.getString(R.string.board_add_success), ShadowToast.getTextOfLatestToast());
        assertFalse(f.isAdded());
        assertBoards(List.of("/an/", "/ck/", "/diy/", "/omnichan/", "/mu/"), main);

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("show_nsfw_boards", true).apply();
        f = browse(main, 2);
        assertEquals(List.of("/weed/ - Cannabis Discussion", "/mu/ - Music", "/b/ - Random & Stuff"), rows(f));
        assertEquals(View.GONE, f.getView().findViewById(R.id.nsfwHiddenText).getVisibility());
        f.getView().findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(f.isAdded());

        f = browse(main, 4);
        f.getView().findViewById(R.id.addAllButton).performClick();
        ShadowLooper.idleMainLooper();
        // Add all asks first and counts the site's four boards in the message.
        assertEquals("Add 4 boards?", shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        List<String> all = List.of("/an/", "/ck/", "/diy/", "/omnichan/", "/mu/", "/wiz/", "/hob/", "/meta/", "/b/");
        assertBoards(all, main);
        assertEquals("4 boards added", text(main.getWindow().getDecorView(), R.id.snackbar_text));
        main.findViewById(R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        // Undo removes only the four boards that add all added; /mu/, which was added before them,
        // stays.
        assertBoards(all.subList(0, 5), main);
    }

    @Test public void dragAndAlphabetizeOrderIsKeptAfterRestart() {
        ActivityController<MainActivity> c = launch();
        // Drag /an/ (row 0) down onto /diy/ (row 2).
        assertTrue(touch(c.get()).onMove(list(c.get()), row(c.get(), 0), row(c.get(), 2)));
        c.pause().stop().destroy();
        List<String> moved = List.of("/ck/", "/diy/", "/an/", "/omnichan/");
        // Checked after the activity is destroyed, so the dragged order is already in the
        // database.
        assertEquals(moved, stored());

        c = launch();
        assertBoards(moved, c.get());
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.alphabetize));
        c.pause().stop().destroy();
        // Alphabetizing survives the next launch as well.
        assertBoards(DEFAULTS, launch().get());
    }

    @Test public void swipeAsksBeforeRemovingABoard() {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        // A swipe only asks; the board stays until the dialog is confirmed.
        touch(main).onSwiped(row(main, 1), ItemTouchHelper.LEFT);
        assertEquals(main.getString(R.string.remove_board), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertBoards(DEFAULTS, main);

        touch(main).onSwiped(row(main, 1), ItemTouchHelper.LEFT);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertBoards(List.of("/an/", "/diy/", "/omnichan/"), main);

        // After removals a board added next is still last once the app starts again.
        touch(main).onSwiped(row(main, 0), ItemTouchHelper.LEFT);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Only the add below needs TestServer; the swipes and dialogs before it do not.
        TestServer.start();
        clickForToast(addDialog(main, 0, "g").getButton(AlertDialog.BUTTON_POSITIVE));
        c.pause().stop().destroy();
        assertBoards(List.of("/diy/", "/omnichan/", "/g/"), launch().get());
    }

    @Test public void clearAllBoardsThenUndo() {
        MainActivity main = launch().get();
        // Clearing empties both the screen and the database, and the snackbar counts the four
        // boards removed.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_boards));
        ShadowLooper.idleMainLooper();
        assertBoards(List.of(), main);
        assertEquals("4 boards removed", text(main.getWindow().getDecorView(), R.id.snackbar_text));
        main.findViewById(R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        // Undo brings the boards back in their earlier order.
        assertBoards(DEFAULTS, main);
    }

    static Menu menu(MainActivity m) {
        // PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, so items can be found by
        // id or by index.
        Menu menu = new PopupMenu(m, null).getMenu();
        m.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test public void gridViewSwitchIsStoredAndEditShowsHowTo() {
        MainActivity main = launch().get();
        Menu menu = menu(main);
        main.onOptionsItemSelected(menu.findItem(R.id.action_edit));
        assertEquals(main.getString(R.string.board_edit_how_to), shadowOf(dialog()).getMessage().toString());

        // Item 3 is the view switch; its title names the view it switches to.
        assertEquals("Grid view", menu.getItem(3).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(3));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("show_as_list", true));
        // Switching stores show_as_list as false and finishes the activity; the started intent
        // rebuilds it with a GridLayoutManager.
        assertTrue(main.isFinishing());
        MainActivity grid = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil("boards", () -> adapter(grid).getItemCount() == 4);
        assertTrue(list(grid).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Animals & Nature", text(row(grid, 0).itemView, R.id.boardDescription));
        assertEquals("List view", menu(grid).getItem(3).getTitle().toString());
    }

    @Test public void databaseOrdersBoardsByPositionAndKeysThemBySite() {
        ChanDatabase db = ContextCacheKt.getCache(RuntimeEnvironment.getApplication());
        // These are inserted with positions 2, 0 and 1, and getBoards sorts by position, so 8chan
        // /g/ comes first.
        db.insertBoards(List.of(new ChanBoardListItem(2, "/g/", "Technology", "4chan"),
                new ChanBoardListItem(0, "/g/", "Games", "8chan"), new ChanBoardListItem(1, "/a/", "Anime", "4chan")));
        assertEquals("8chan", db.getBoards().get(0).getChan());
        // Position and removal touch only the board of that site.
        db.updateBoardPosition(new ChanBoardListItem(2, "/g/", "Technology", "4chan"), -1);
        // Only 4chan /g/ moves, to position -1, giving the order 4chan /g/, 8chan /g/, /a/.
        assertEquals("4chan", db.getBoards().get(0).getChan());
        // Deleting 8chan /g/ leaves the 4chan board of the same name, so "Technology" stays first.
        db.deleteBoard(new ChanBoardListItem(0, "/g/", "Games", "8chan"));
        assertEquals(List.of("/g/", "/a/"), stored());
        assertEquals("Technology", db.getBoards().get(0).getTitle());
    }
}
