/*
 * Forwards straight to MainActivity and finishes itself, so it never stays on the back stack.
 */
package one.phobos.omnichan.activities;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;

public final class SplashScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnkoInternals.internalStartActivity(this, MainActivity.class, new Pair[0]);
        this.finish();
    }

    /**
     * The system calls this overload only for activities that persist across reboots, and it
     * repeats the same forward.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        AnkoInternals.internalStartActivity(this, MainActivity.class, new Pair[0]);
        this.finish();
    }
}
