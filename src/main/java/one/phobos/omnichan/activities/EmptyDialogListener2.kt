/*
 * A dialog callback whose invoke ignores the dialog and does nothing.
 */
package one.phobos.omnichan.activities

import android.content.DialogInterface

object EmptyDialogListener2 : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
