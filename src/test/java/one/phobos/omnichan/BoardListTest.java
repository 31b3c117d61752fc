package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import one.phobos.omnichan.activities.MainActivity;
import one.phobos.omnichan.activities.SplashScreenActivity;
import one.phobos.omnichan.adapter.BoardListAdapter;
import one.phobos.omnichan.addboard.AddBoardDialogFragment;
import one.phobos.omnichan.api.Site;
import one.phobos.omnichan.cache.ChanDatabase;
import one.phobos.omnichan.cache.ContextCacheKt;
import one.phobos.omnichan.models.ChanBoardListItem;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-7: the board list on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BoardListTest {
    static final List<String> DEFAULTS = List.of("/an/", "/ck/", "/diy/", "/omnichan/");

    @Before public void freshDatabase() {
        // Process-wide singletons: drop what a previous test left behind.
        ReflectionHelpers.setStaticField(ChanDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** The launcher: SplashScreenActivity hands over to MainActivity, which loads the saved boards. */
    static ActivityController<MainActivity> launch() {
        Intent next = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        TestSupport.waitUntil("boards", () -> adapter(c.get()).getItemCount() > 0);
        return c;
    }

    static RecyclerView list(MainActivity m) {
        return m.findViewById(R.id.board_list);
    }

    static BoardListAdapter adapter(MainActivity m) {
        return (BoardListAdapter) list(m).getAdapter();
    }

    static List<String> shown(MainActivity m) {
        List<String> names = new ArrayList<>();
        for (ChanBoardListItem b : adapter(m).getBoards()) names.add(b.getBoard());
        return names;
    }

    static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (ChanBoardListItem b : ContextCacheKt.getCache(RuntimeEnvironment.getApplication()).getBoards()) names.add(b.getBoard());
        return names;
    }

    static ItemTouchHelper.Callback touch(MainActivity m) {
        return ReflectionHelpers.getField(adapter(m).getTouchHelper(), "mCallback");
    }

    static RecyclerView.ViewHolder row(MainActivity m, int i) {
        ShadowLooper.idleMainLooper();
        return list(m).findViewHolderForAdapterPosition(i);
    }

    static String title(Dialog d) {
        return String.valueOf(shadowOf((AlertDialog) d).getTitle());
    }

    @Test public void launchSeedsDefaultsAndShowsFirstRunThenUpdateOnce() {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        assertEquals(DEFAULTS, shown(main));
        assertEquals(DEFAULTS, stored());
        assertEquals("/an/", ((TextView) row(main, 0).itemView.findViewById(R.id.boardName)).getText().toString());
        assertEquals(main.getString(R.string.first_run_title), title(ShadowAlertDialog.getLatestDialog()));
        c.pause().stop().destroy();

        // A user of the previous version: boards saved, the 1.22 notes not seen yet.
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("update_1_22").apply();
        ShadowDialog.reset();
        launch();
        assertEquals(DEFAULTS, stored());
        assertEquals("Omnichan v1.22", title(ShadowAlertDialog.getLatestDialog()));
        ShadowDialog.reset();
        launch();
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    /** FAB -> the add-board dialog with the site chosen in its spinner. */
    static AlertDialog addDialog(MainActivity main, int site, String name) {
        main.findViewById(R.id.fab).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spinner)).setSelection(site);
        ((EditText) d.findViewById(R.id.board_text)).setText(name);
        return d;
    }

    static void click(View v) {
        int toasts = ShadowToast.shownToastCount();
        v.performClick();
        TestSupport.waitUntil("toast", () -> ShadowToast.shownToastCount() > toasts);
    }

    @Test public void addBoardByNameOnEachSite() {
        TestServer.start();
        MainActivity main = launch().get();
        String[][] boards = {{"g", "Technology"}, {"tech", "Technology"}, {"weed", "Cannabis Discussion"},
                {"sec", "Security"}, {"wiz", "General"}};
        for (int site = 0; site < boards.length; site++) {
            click(addDialog(main, site, " /" + boards[site][0] + "/").getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(main.getString(R.string.board_add_success), ShadowToast.getTextOfLatestToast());
            ChanBoardListItem added = ContextCacheKt.getCache(main).getBoards().get(4 + site);
            assertEquals(List.of(4 + site, "/" + boards[site][0] + "/", boards[site][1], Site.values()[site].getTitle()),
                    List.of(added.getPosition(), added.getBoard(), added.getTitle(), added.getChan()));
            assertEquals(added, adapter(main).getBoards().get(4 + site));
        }
        click(addDialog(main, 0, "nosuchboard").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(main.getString(R.string.board_add_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(9, stored().size());
        assertEquals(9, shown(main).size());
    }

    /** The add-board dialog's "show boards" -> the site's board list, loaded. */
    static AddBoardDialogFragment browse(MainActivity main, int site) {
        addDialog(main, site, "").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AddBoardDialogFragment f = (AddBoardDialogFragment) main.getFragmentManager().findFragmentByTag("addboard");
        TestSupport.waitUntil("board list", () -> f.getBoardList().getAdapter().getItemCount() > 0);
        return f;
    }

    static List<String> rows(AddBoardDialogFragment f) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < f.getBoardList().getAdapter().getItemCount(); i++) {
            rows.add(((TextView) f.getBoardList().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.boardAndTitle)).getText().toString());
        }
        return rows;
    }

    @Test public void browseASitesBoardsAddOneThenAllWithUndo() {
        TestServer.start();
        MainActivity main = launch().get();
        AddBoardDialogFragment f = browse(main, 2);
        assertEquals(List.of("/weed/ - Cannabis Discussion", "/mu/ - Music"), rows(f));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.nsfwHiddenText).getVisibility());
        click(f.getBoardList().findViewHolderForAdapterPosition(1).itemView);
        assertEquals(main.getString(R.string.board_add_success), ShadowToast.getTextOfLatestToast());
        assertEquals("/mu/", stored().get(4));
        assertTrue(f.isRemoving() || !f.isAdded());

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("show_nsfw_boards", true).apply();
        f = browse(main, 2);
        assertEquals(List.of("/weed/ - Cannabis Discussion", "/mu/ - Music", "/b/ - Random & Stuff"), rows(f));
        assertEquals(View.GONE, f.getView().findViewById(R.id.nsfwHiddenText).getVisibility());
        f.getView().findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(f.isRemoving() || !f.isAdded());

        f = browse(main, 4);
        f.getView().findViewById(R.id.addAllButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add 4 boards?", String.valueOf(shadowOf(ask).getMessage()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<String> all = List.of("/an/", "/ck/", "/diy/", "/omnichan/", "/mu/", "/wiz/", "/hob/", "/meta/", "/b/");
        assertEquals(all, stored());
        assertEquals(all, shown(main));
        assertEquals("4 boards added", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        main.findViewById(R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(all.subList(0, 5), stored());
        assertEquals(all.subList(0, 5), shown(main));
    }

    @Test public void dragAndAlphabetizeOrderIsKeptAfterRestart() {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        // Drag /an/ (row 0) down onto /diy/ (row 2).
        assertTrue(touch(main).onMove(list(main), row(main, 0), row(main, 2)));
        assertEquals(List.of("/ck/", "/diy/", "/an/", "/omnichan/"), shown(main));
        c.pause().stop();
        assertEquals(List.of("/ck/", "/diy/", "/an/", "/omnichan/"), stored());
        c.destroy();

        c = launch();
        main = c.get();
        assertEquals(List.of("/ck/", "/diy/", "/an/", "/omnichan/"), shown(main));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.alphabetize));
        assertEquals(DEFAULTS, shown(main));
        c.pause().stop().destroy();
        assertEquals(DEFAULTS, shown(launch().get()));
    }

    @Test public void swipeAsksBeforeRemovingABoard() {
        MainActivity main = launch().get();
        touch(main).onSwiped(row(main, 1), ItemTouchHelper.LEFT);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.remove_board), String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DEFAULTS, shown(main));
        assertEquals(DEFAULTS, stored());

        touch(main).onSwiped(row(main, 1), ItemTouchHelper.LEFT);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("/an/", "/diy/", "/omnichan/"), shown(main));
        assertEquals(List.of("/an/", "/diy/", "/omnichan/"), stored());
    }

    @Test public void clearAllBoardsThenUndo() {
        MainActivity main = launch().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_boards));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), shown(main));
        assertEquals(List.of(), stored());
        TextView text = main.findViewById(R.id.snackbar_text);
        assertEquals("4 boards removed", text.getText().toString());
        main.findViewById(R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DEFAULTS, shown(main));
        assertEquals(DEFAULTS, stored());
    }

    @Test public void gridViewSwitchIsStoredAndEditShowsHowTo() {
        MainActivity main = launch().get();
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_edit));
        assertEquals(main.getString(R.string.board_edit_how_to),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        MenuItem grid = menu.getItem(menu.size() - 1);
        assertEquals("Grid view", grid.getTitle().toString());
        main.onOptionsItemSelected(grid);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("show_as_list", true));
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).getNextStartedActivity();
        MainActivity gridMain = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        TestSupport.waitUntil("boards", () -> adapter(gridMain).getItemCount() == 4);
        assertTrue(list(gridMain).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Animals & Nature", ((TextView) row(gridMain, 0).itemView.findViewById(R.id.boardDescription)).getText().toString());

        Menu gridMenu = new PopupMenu(gridMain, null).getMenu();
        gridMain.onCreateOptionsMenu(gridMenu);
        assertEquals("List view", gridMenu.getItem(gridMenu.size() - 1).getTitle().toString());
    }

    @Test public void databaseOrdersBoardsByPositionAndKeysThemBySite() {
        ChanDatabase db = ContextCacheKt.getCache(RuntimeEnvironment.getApplication());
        db.insertBoards(List.of(new ChanBoardListItem(2, "/g/", "Technology", "4chan"),
                new ChanBoardListItem(0, "/g/", "Games", "8chan"), new ChanBoardListItem(1, "/a/", "Anime", "4chan")));
        assertEquals(List.of("/g/", "/a/", "/g/"), stored());
        assertEquals("8chan", db.getBoards().get(0).getChan());
        // Position and removal touch only the board of that site.
        db.updateBoardPosition(new ChanBoardListItem(2, "/g/", "Technology", "4chan"), -1);
        assertEquals("4chan", db.getBoards().get(0).getChan());
        db.deleteBoard(new ChanBoardListItem(0, "/g/", "Games", "8chan"));
        assertEquals(List.of("/g/", "/a/"), stored());
        assertEquals("Technology", db.getBoards().get(0).getTitle());
    }
}
