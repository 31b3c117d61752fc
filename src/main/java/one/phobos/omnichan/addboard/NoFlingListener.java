package one.phobos.omnichan.addboard;

import android.view.MotionEvent;

import com.github.a.a.h;

public final class NoFlingListener implements h {
    NoFlingListener() {
    }

    @Override
    public boolean a(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        // Returning false leaves every single fling unhandled by this listener.
        return false;
    }
}
