package one.phobos.omnichan.addboard;

import android.view.MotionEvent;

import com.github.chrisbanes.photoview.OnSingleFlingListener;

public final class NoFlingListener implements OnSingleFlingListener {
    NoFlingListener() {
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        // Returning false leaves every single fling unhandled by this listener.
        return false;
    }
}
