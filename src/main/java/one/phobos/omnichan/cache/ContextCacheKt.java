/*
 * Returns the shared ChanDatabase for any Context. It always asks the companion for the instance
 * using the application context, so an activity or fragment context passed in never reaches the
 * database.
 */
package one.phobos.omnichan.cache;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ContextCacheKt {
    public static final ChanDatabase getCache(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        ChanDatabase.Companion companion = ChanDatabase.Companion;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        return companion.getInstance(applicationContext);
    }
}
