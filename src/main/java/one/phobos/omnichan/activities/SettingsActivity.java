/*
 * Hosts SettingsFragment in the content area, with the theme taken from the "theme_choice"
 * preference before super.onCreate. restartWithTheme lets the fragment switch themes: it applies
 * the chosen style, detaches and re-attaches the fragment, then relaunches this activity from its
 * own intent with a "restart" extra and no animation. On the relaunch, onCreate sees that extra
 * and passes it to the new fragment as an argument.
 */
package one.phobos.omnichan.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.addboard.SettingsFragment;
import one.phobos.omnichan.pro.R;

import org.jetbrains.anko.AnkoLogger;

public final class SettingsActivity extends AppCompatActivity implements AnkoLogger {

    @Override
    public String getLoggerTag() {
        return AnkoLogger.DefaultImpls.getLoggerTag(this);
    }

    public final void restartWithTheme(SettingsFragment fragment, String themeChoice) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        Intrinsics.checkParameterIsNotNull(themeChoice, "themeChoice");
        // Any name that is not listed falls back to OmnichanTheme here, whereas ThemedActivity
        // falls back to Default.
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
                this.setTheme(R.style.OmnichanTheme);
        }


        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        // Detaching and re-attaching in one committed transaction makes the fragment tear down and
        // rebuild its view.
        fragTransaction.detach((android.app.Fragment) fragment).attach((android.app.Fragment) fragment).commit();

        // The relaunch reuses the current intent with "restart" set, and
        // overridePendingTransition(0, 0) removes the exit and enter animations so the swap is not
        // visible.
        Intent intent = getIntent();
        intent.putExtra("restart", true);
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any views exist, or the new style
        // would not apply to them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Context) this);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
        // A missing preference reads as "Default", and a null value falls back to OmnichanTheme.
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
                    this.setTheme(R.style.OmnichanTheme);
            }
        } else {
            this.setTheme(R.style.OmnichanTheme);
        }

        super.onCreate(savedInstanceState);
        SettingsFragment settingsFragment = new SettingsFragment();
        // Only a relaunch from restartWithTheme carries this extra; a normal start gives the
        // fragment no arguments.
        if (this.getIntent().getBooleanExtra("restart", false)) {
            Bundle b = new Bundle();
            b.putBoolean("restart", true);
            settingsFragment.setArguments(b);
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, (Fragment) settingsFragment, "").commit();
    }
}
