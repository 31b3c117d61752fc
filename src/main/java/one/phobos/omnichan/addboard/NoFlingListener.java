/*
 * A PhotoView fling callback whose onFling always returns false, so it never reports a fling as
 * consumed.
 */
package one.phobos.omnichan.addboard;

import android.view.MotionEvent;

import com.github.chrisbanes.photoview.OnSingleFlingListener;

public final class NoFlingListener implements OnSingleFlingListener {
    NoFlingListener() {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
