// Stand-in for Anko 0.10 commons viewChildrenSequences.kt (childrenSequence: a ViewGroup's children in order).
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup

fun ViewGroup.childrenSequence(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }
