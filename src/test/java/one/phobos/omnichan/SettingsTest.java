/*
 * Checks the settings screen reached from the navigation drawer of MainActivity. open launches
 * SettingsActivity from the intent the drawer started, then keeps its PreferenceFragment and the
 * default SharedPreferences. Tests click preferences through that fragment and check what was
 * stored, started or changed. Several settings finish the screen and start it again, so launch is
 * reused to take over the relaunched screen and refresh the fragment field. restoreStatics resets
 * the static restart flag and both protocol values, which outlive a single test.
 */
package one.phobos.omnichan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.*;
import android.content.pm.PackageManager;
import android.preference.*;
import android.support.design.widget.NavigationView;
import android.util.TypedValue;
import java.io.File;
import java.util.List;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;
import one.phobos.omnichan.activities.*;
import one.phobos.omnichan.api.ChanApi;
import one.phobos.omnichan.api.EightChan;
import one.phobos.omnichan.cache.CacheKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The settings screen opened from the drawer, and what each setting stores or starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept after setup, so the theme test can pause and resume the main screen underneath the
     * settings.
     */
    private ActivityController<MainActivity> mainController;
    private SettingsActivity settings;
    /**
     * Reassigned by every launch; click and choose always act on the most recently launched
     * settings screen.
     */
    private PreferenceFragment fragment;
    private SharedPreferences prefs;

    @Before public void open() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        // The drawer's settings item starts SettingsActivity, and that intent is launched here.
        settings = launch(shadowOf(main).getNextStartedActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    @After public void restoreStatics() {
        // These statics survive between tests, so they are put back to their defaults.
        ThemedActivity.setRestartPending(false);
        ChanApi.Companion.setProtocol("https://");
        EightChan.Companion.setProtocol("https://");
    }

    private SettingsActivity launch(Intent i) {
        // Fails early if the intent is not for SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        // The preference fragment is found under the empty tag.
        fragment = (PreferenceFragment) s.getFragmentManager().findFragmentByTag("");
        return s;
    }

    private Preference click(String key) {
        Preference p = fragment.findPreference(key);
        // Passes the fragment's own screen as the parent, then idles the main looper so dialogs
        // and started activities are in place.
        p.performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        return p;
    }

    /** Picks an entry of a list setting through its dialog. */
    private void choose(String key, int index) {
        click(key);
        // Clicks the entry at this index in the list dialog that the click opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private String themeName(Context c) {
        TypedValue v = new TypedValue();
        // Resolves the attribute from the context's current theme, so it reports the theme
        // actually applied; String.valueOf turns a missing string into "null".
        c.getTheme().resolveAttribute(R.attr.theme_name, v, true);
        return String.valueOf(v.string);
    }

    @Test public void themeChangeRestartsTheAppInThatTheme() {
        // Entry 5 of the theme list stores "Tomorrow", as the next lines assert.
        choose("theme_choice", 5);
        assertEquals("Tomorrow", prefs.getString("theme_choice", ""));
        assertEquals("Tomorrow", prefs.getString("theme_name", ""));
        // The theme's background colour is stored alongside its name.
        assertEquals(settings.getResources().getColor(R.color.tomorrow_background), prefs.getInt("background_color", 0));
        assertTrue(settings.isFinishing());
        Intent again = shadowOf(settings).getNextStartedActivity();
        // Choosing a theme finishes the screen and restarts it with the "restart" extra set to
        // true.
        assertTrue(again.getBooleanExtra("restart", false));
        SettingsActivity relaunched = launch(again);
        assertEquals("Tomorrow", themeName(relaunched));
        // Back in the appearance screen the theme was chosen from.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The screen below restarts the app from MainActivity in the new theme.
        mainController.pause().resume();
        // Resuming the main screen after the theme change makes it finish and start MainActivity
        // again.
        MainActivity main = mainController.get();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("Tomorrow", themeName(Robolectric.buildActivity(MainActivity.class, restart).setup().get()));
    }

    @Test public void cardStyleHttpsRestoreAndFilters() {
        // Entry 1 of the card style list stores "Compact", and the choice finishes and restarts
        // the settings screen.
        choose("card_style", 1);
        assertEquals("Compact", prefs.getString("card_style", ""));
        assertTrue(settings.isFinishing());
        settings = launch(shadowOf(settings).getNextStartedActivity());

        click("https_preference");
        assertEquals("http://", ChanApi.Companion.getProtocol());
        assertTrue(EightChan.Companion.getReportUrl("b", "1").toString().startsWith("http://8ch.net/"));
        assertFalse(prefs.getBoolean("https_preference", true));
        click("https_preference");
        assertEquals("https://", EightChan.Companion.getProtocol());

        // Hides a thread, so that show_all_threads has something to restore.
        CacheKt.getCache(settings).hideThread("4chan", "/g/", "123");
        click("show_all_threads");
        assertEquals("Hidden threads restored", ShadowToast.getTextOfLatestToast());
        assertTrue(CacheKt.getCache(settings).getHiddenThreads("4chan", "/g/").isEmpty());

        click("filters");
        assertEquals(FilterActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void switchesStoreWhatTheScreensRead() {
        // Each switch starts at the default the app's screens assume and stores its new state.
        for (String key : List.of("square_thumbnail", "hi_res_thumbnail", "show_filename", "sfw_mode_preference",
                "show_nsfw_boards", "auto_bookmark", "auto_refresh_enabled", "remember_spot_preference", "close_on_tap",
                "image_scroll_preference")) {
            // The four keys starting with auto_r, remember, close and image default to on; the
            // other six default to off.
            boolean appDefault = key.startsWith("auto_r") || key.startsWith("remember") || key.startsWith("close")
                    || key.startsWith("image");
            assertEquals(key, appDefault, ((SwitchPreference) fragment.findPreference(key)).isChecked());
            click(key);
            // The default passed to getBoolean is the old state, so a click that stores nothing
            // fails the check.
            assertEquals(key, !appDefault, prefs.getBoolean(key, appDefault));
        }
    }

    @Test public void saveFolderChooser() {
        File dir = new File(settings.getExternalFilesDir(null), "Saved");
        assertTrue(dir.mkdirs());
        // Without the read permission the app asks for it; a refusal is explained.
        click("save_location");
        // Without the read permission, the click requests it instead of opening the chooser.
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Feeds a denial back to the fragment under request code 111; the denial is explained in
        // an alert dialog.
        fragment.onRequestPermissionsResult(111, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission granted and a folder stored, the chooser opens, and confirming it
        // keeps that folder.
        prefs.edit().putString("save_directory", dir.getPath()).commit();
        click("save_location");
        Fragment chooser = settings.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DirectoryChooserFragment).findFirst().get();
        chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dir.getPath(), prefs.getString("save_directory", ""));
        // The preference summary shows the chosen path.
        assertEquals(dir.getPath(), fragment.findPreference("save_location").getSummary().toString());
    }
}
