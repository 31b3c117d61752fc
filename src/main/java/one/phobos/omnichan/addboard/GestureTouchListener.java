/*
 * Forwards every touch event on the view it is attached to into the wrapped GestureDetector, and
 * reports the detector's result as whether the touch was consumed, so unconsumed touches still
 * reach the view's own handling.
 */
package one.phobos.omnichan.addboard;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class GestureTouchListener implements View.OnTouchListener {
    final GestureDetector $detector;

    GestureTouchListener(GestureDetector gestureDetector) {
        this.$detector = gestureDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(motionEvent, "motionEvent");
        return this.$detector.onTouchEvent(motionEvent);
    }
}
