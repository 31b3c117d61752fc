// Stand-in for Anko 0.10 coroutines bg.kt: bg runs a block on a background dispatcher and returns its Deferred (kotlinx.coroutines 1.x).
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

@OptIn(DelicateCoroutinesApi::class)
inline fun <T> bg(crossinline block: () -> T): Deferred<T> = GlobalScope.async(Dispatchers.IO) {
    block()
}
