// Stand-in for Anko 0.10 commons Dimensions.kt (dip: density-independent pixels to pixels).
package org.jetbrains.anko

import android.content.Context

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
