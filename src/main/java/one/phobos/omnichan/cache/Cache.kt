package one.phobos.omnichan.cache

import android.content.Context

/** The app's one database; the application context outlives any Activity. */
fun getCache(ctx: Context): ChanDatabase = ChanDatabase.getInstance(ctx.applicationContext)
