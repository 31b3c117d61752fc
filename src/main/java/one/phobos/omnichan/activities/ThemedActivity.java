/*
 * Base activity that applies the style named by the "theme_choice" preference before
 * super.onCreate, using Default for unknown or missing names. A static restartPending flag is
 * shared by every instance and can be set through setRestartPending or the Companion. The next
 * instance to resume clears the flag, finishes every activity in its affinity and starts
 * MainActivity, so a theme change reaches all screens. findViewCached memoizes findViewById per
 * id.
 */
package one.phobos.omnichan.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.pro.R;

import org.jetbrains.anko.AnkoLogger;
import org.jetbrains.anko.internals.AnkoInternals;

public abstract class ThemedActivity extends AppCompatActivity implements AnkoLogger {

    /**
     * Static, so there is one flag for the whole process; it is cleared by the first
     * ThemedActivity that resumes after it is set.
     */
    private static boolean restartPending = false;
    public static final Companion Companion = new Companion(null);

    public static final void setRestartPending(boolean restartPending) {
        ThemedActivity.restartPending = restartPending;
    }

    /**
     * Gives callers a Companion.setRestartPending entry point that behaves the same as the static
     * setter.
     */
    public static final class Companion {

        public final void setRestartPending(boolean restartPending) {
            ThemedActivity.setRestartPending(restartPending);
        }

        private Companion() {
        }

        /**
         * Takes an ignored marker and delegates to the private constructor; it is used only to
         * build the static Companion field with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private HashMap viewCache;

    /**
     * The map is created on first use; a cached view is returned without a search, and a null
     * result is looked up again each time.
     */
    public View findViewCached(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(id));
        if(view == null) {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }

    // A pending restart relaunches the app from MainActivity
    @Override
    protected void onResume() {
        super.onResume();
        if(restartPending) {
            // The flag is cleared before anything else so no other resuming activity repeats the
            // restart. finishAffinity then closes this activity and those below it in the same
            // affinity before MainActivity starts.
            restartPending = false;
            this.finishAffinity();
            AnkoInternals.internalStartActivity(this, MainActivity.class, new Pair[0]);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Context) this);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
        // A missing key reads as "Default".
        String themeChoice = prefs.getString("theme_choice", "Default");
        if (themeChoice != null) {
            switch (themeChoice) {
                case "AMOLED":
                    this.setTheme(R.style.AMOLED);
                    break;
                case "Yotsuba":
                    this.setTheme(R.style.Yotsuba);
                    break;
                case "YotsubaB":
                    this.setTheme(R.style.YotsubaB);
                    break;
                case "Tomorrow":
                    this.setTheme(R.style.Tomorrow);
                    break;
                case "Default":
                    this.setTheme(R.style.Default);
                    break;
                case "Photon":
                    this.setTheme(R.style.Photon);
                    break;
                default:
                    this.setTheme(R.style.Default);
            }
        } else {
            this.setTheme(R.style.Default);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public String getLoggerTag() {
        return AnkoLogger.DefaultImpls.getLoggerTag(this);
    }
}
