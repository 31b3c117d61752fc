// Stand-in for Anko 0.10 recyclerview-v7 Layouts.kt and Views.kt: _RecyclerView and its RECYCLER_VIEW factory.
package org.jetbrains.anko.recyclerview.v7

import android.content.Context
import android.support.v7.widget.RecyclerView

open class _RecyclerView(ctx: Context) : RecyclerView(ctx)

@PublishedApi
internal object `$$Anko$Factories$RecyclerviewV7ViewGroup` {
    val RECYCLER_VIEW = { ctx: Context -> _RecyclerView(ctx) }
}
