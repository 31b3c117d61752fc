// Stand-in for Anko 0.10 commons CustomViewProperties.kt (textAppearance, a setter-only TextView property).
package org.jetbrains.anko

import android.widget.TextView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.internals.AnkoInternals.NO_GETTER
import kotlin.DeprecationLevel.ERROR

var TextView.textAppearance: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(value) = if (android.os.Build.VERSION.SDK_INT >= 23) setTextAppearance(value) else {
        @Suppress("DEPRECATION")
        setTextAppearance(context, value)
    }
