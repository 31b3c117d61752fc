// Stand-in for Anko 0.10 commons menuItemsSequences.kt (itemsSequence: a Menu's items in order).
package org.jetbrains.anko

import android.view.Menu
import android.view.MenuItem

fun Menu.itemsSequence(): Sequence<MenuItem> = (0 until size()).asSequence().map { getItem(it) }
