/*
 * A fragment whose only behaviour of its own is to empty a view lookup map when its view is
 * destroyed. The companion, also reachable through static wrappers, creates instances and provides
 * initialize and release entry points.
 */
package one.phobos.omnichan.addboard;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ViewCacheFragment extends Fragment {
    public static final Companion Companion = new Companion();
    private HashMap viewCache;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ViewCacheFragment newInstance() {
            return new ViewCacheFragment();
        }

        /**
         * Throws if the context is null and keeps no reference to it.
         */
        public final void initialize(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
        }

        public final void release() {
        }
    }

    public static ViewCacheFragment newInstance() {
        return Companion.newInstance();
    }

    public static void initialize(Context context) {
        Companion.initialize(context);
    }

    public static void release() {
        Companion.release();
    }

    /**
     * Does nothing when the map was never created.
     */
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
