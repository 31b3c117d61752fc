// Stand-in for Anko 0.10 commons dialogs/AndroidSelectors.kt (selector: a list dialog that reports the chosen index).
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

fun Context.selector(
        title: CharSequence? = null,
        items: List<CharSequence>,
        onClick: (DialogInterface, Int) -> Unit
) {
    val builder = AlertDialog.Builder(this)
    if (title != null) {
        builder.setTitle(title)
    }
    builder.setItems(Array(items.size) { i -> items[i].toString() }) { dialog, which ->
        onClick(dialog, which)
    }
    builder.show()
}
