// Stand-in for Anko 0.10 commons ContextUtils.kt (find on Activity and View, ctx on the framework Fragment).
package org.jetbrains.anko

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.view.View

inline fun <reified T : View> Activity.find(id: Int): T = findViewById(id) as T

inline fun <reified T : View> View.find(id: Int): T = findViewById(id) as T

val Fragment.ctx: Context
    get() = activity
