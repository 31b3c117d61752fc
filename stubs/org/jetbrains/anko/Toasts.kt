// Stand-in for Anko 0.10 commons dialogs/Toasts.kt (toast on Context and framework Fragment; shows and returns the Toast).
package org.jetbrains.anko

import android.app.Fragment
import android.content.Context
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast = Toast
        .makeText(this, message, Toast.LENGTH_SHORT)
        .apply { show() }

fun Fragment.toast(message: CharSequence): Toast = activity.toast(message)
