package one.phobos.omnichan.cache;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ContextCacheKt {
    public static final ChanDatabase getCache(Context $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        ChanDatabase.Companion companion = ChanDatabase.Companion;
        // The application context outlives any Activity, so it can be kept beyond the caller.
        Context applicationContext = $receiver.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        return companion.getInstance(applicationContext);
    }
}
