// Stand-in for Anko 0.10 sdk25 Properties.kt (setter-only view properties backgroundColor, textColor, imageResource).
@file:JvmName("Sdk25PropertiesKt")
package org.jetbrains.anko

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.internals.AnkoInternals.NO_GETTER
import kotlin.DeprecationLevel.ERROR

var View.backgroundColor: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setBackgroundColor(v)

var TextView.textColor: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setTextColor(v)

var ImageView.imageResource: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setImageResource(v)
