package one.phobos.omnichan.cache;

import android.content.Context;

import kotlin.e.b.j;

public final class ContextCacheKt {
    public static final ChanDatabase getCache(Context $receiver) {
        j.b($receiver, "$receiver");
        ChanDatabase.Companion companion = ChanDatabase.Companion;
        // The application context outlives any Activity, so it can be kept beyond the caller.
        Context applicationContext = $receiver.getApplicationContext();
        j.a(applicationContext, "applicationContext");
        return companion.getInstance(applicationContext);
    }
}
