/*
 * Launches the app as its launcher does, the splash screen and then the MainActivity it starts. It
 * draws the main window, plus the latest dialog centred over it if there is one, into a single
 * bitmap and writes it to target/start.png.
 */
package one.phobos.omnichan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import one.phobos.omnichan.activities.MainActivity;
import one.phobos.omnichan.activities.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start command: launches the app as its launcher does and saves a PNG of the first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        TestServer.start();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        View v = main.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            Canvas c = new Canvas(b);
            // Centres the dialog: a 1080-wide window and a 720-wide dialog give an x offset of
            // (1080 - 720) / 2 = 180.
            c.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        // PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream o = new FileOutputStream("target/start.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
