/*
 * Exercises MainActivity's navigation drawer items under Robolectric. Each test gets a fresh main
 * activity. select() picks a drawer item by id, idles the main looper so posted work runs, and
 * returns the next started activity, which is null when the item only shows a dialog. The tests
 * cover the pass login screen's validation, server error, offline and logout paths, the About
 * screen's theme extra, feedback with and without an app for mailto links, and the two remove-ads
 * choices.
 */
package one.phobos.omnichan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import com.mikepenz.aboutlibraries.ui.LibsActivity;
import one.phobos.omnichan.activities.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The drawer's Pass login, About, feedback and remove-ads items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Rebuilt before every test by start(), so drawer state and recorded intents do not carry over
     * between tests.
     */
    private MainActivity main;

    @Before public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent select(int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // onNavigationItemSelected must return true, which marks the item as handled.
        assertTrue(main.onNavigationItemSelected(nav.getMenu().findItem(id)));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity consumes the recorded intent, so each call sees only activities
        // started since the previous call.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Idling after the click lets work posted to the main looper, such as toasts and dialogs, run
     * before the assertions.
     */
    private void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void passLoginRefusedAndLogout() {
        TestServer.start();
        Intent i = select(R.id.nav_token);
        assertEquals(PassLoginActivity.class.getName(), i.getComponent().getClassName());
        PassLoginActivity pass = Robolectric.buildActivity(PassLoginActivity.class, i).setup().get();
        assertEquals(View.VISIBLE, pass.findViewById(R.id.loggedOut).getVisibility());
        click(pass.findViewById(R.id.passSubmit));
        // Submitting with both fields empty is refused on the screen with a toast.
        assertEquals("Fill in both fields, baka", ShadowToast.getTextOfLatestToast());
        ((EditText) pass.findViewById(R.id.passName)).setText("ABCDEFGHIJ");
        ((EditText) pass.findViewById(R.id.passPin)).setText("123456");
        // Clearing the recorded toasts lets the wait below see only the answer to this submit.
        ShadowToast.reset();
        click(pass.findViewById(R.id.passSubmit));
        TestSupport.waitUntil("login answer", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Error: Incorrect Token or PIN.", ShadowToast.getTextOfLatestToast());
        // A refused login stores no token; with the empty default, a missing key and an empty
        // value compare the same.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(pass).getString("4chan_token", ""));
        assertEquals(View.VISIBLE, pass.findViewById(R.id.loggedOut).getVisibility());
        // Without a network the sign-in says so.
        TestServer.offline();
        ShadowToast.reset();
        click(pass.findViewById(R.id.passSubmit));
        TestSupport.waitUntil("login failure", () -> ShadowToast.shownToastCount() > 0);
        TestServer.start();
        assertEquals("Failed to connect. Please check your connection.", ShadowToast.getTextOfLatestToast());

        // Logged in earlier: the screen shows the logout button, which forgets the pass.
        PreferenceManager.getDefaultSharedPreferences(pass).edit().putString("4chan_token", "tok")
                .putString("token_user", "ABCDEFGHIJ").putString("token_pin", "123456").commit();
        // Storing a token, user and pin beforehand makes the rebuilt screen open in the logged-in
        // state.
        pass = Robolectric.buildActivity(PassLoginActivity.class, i).setup().get();
        assertEquals(View.VISIBLE, pass.findViewById(R.id.loggedIn).getVisibility());
        click(pass.findViewById(R.id.passLogout));
        assertEquals(pass.getString(R.string.youve_been_logged_out), ShadowToast.getTextOfLatestToast());
        // Logout removes the token and user keys entirely rather than blanking them, and the
        // screen switches back to the logged-out view.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pass).contains("4chan_token"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pass).contains("token_user"));
        assertEquals(View.VISIBLE, pass.findViewById(R.id.loggedOut).getVisibility());
    }

    @Test public void aboutOpensLibrariesInTheTheme() {
        // The theme_choice preference decides which About style is passed in the
        // ABOUT_LIBRARIES_THEME extra; "Tomorrow" must map to R.style.About_Tomorrow.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("theme_choice", "Tomorrow").commit();
        Intent i = select(R.id.nav_about);
        assertEquals(LibsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(R.style.About_Tomorrow, i.getSerializableExtra("ABOUT_LIBRARIES_THEME"));
        LibsActivity about = Robolectric.buildActivity(LibsActivity.class, i).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
    }

    @Test public void feedbackWithAndWithoutMailApp() {
        // No app handles mailto: the address is offered for the clipboard.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        select(R.id.nav_send);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog's positive button copies the support address to the clipboard.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager cb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("support@app.example", cb.getPrimaryClip().getItemAt(0).getText().toString());

        // A mail app installed: the mail is composed there.
        ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registering an activity with a SENDTO filter for the mailto scheme gives the intent a
        // handler, so the same drawer item now starts the mail intent instead of the dialog.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailer);
        IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("mailto");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailer, f);
        Intent mail = select(R.id.nav_send);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail is addressed to the feedback address through a mailto URI and carries a fixed
        // subject.
        assertEquals(Uri.parse("mailto:feedback@app.example"), mail.getData());
        assertEquals("Omnichan Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test public void removeAdsChoices() {
        select(R.id.nav_remove_ads);
        // Choice 0 opens the app's store listing as a VIEW intent on a web URL.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("http://play.google.com/store/apps/details?id="));

        select(R.id.nav_remove_ads);
        // Choice 1 opens SimpleActivity, and picking it does not by itself set is_ad_free.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(SimpleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("is_ad_free", false));
    }
}
