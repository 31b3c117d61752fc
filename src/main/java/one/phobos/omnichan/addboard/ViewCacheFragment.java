package one.phobos.omnichan.addboard;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import kotlin.e.b.g;
import kotlin.e.b.j;

public final class ViewCacheFragment extends Fragment {
    public static final Companion Companion = new Companion();
    private HashMap viewCache;

    public static final class Companion {
        private Companion() {
        }

        public Companion(g gVar) {
            this();
        }

        /**
         * No arguments bundle is set here.
         */
        public final ViewCacheFragment newInstance() {
            return new ViewCacheFragment();
        }

        public final void initialize(Context context) {
            j.b(context, "context");
        }

        public final void release() {
        }
    }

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
