package one.phobos.omnichan.activities

import android.content.DialogInterface
import one.phobos.omnichan.event.ErrorResult
import org.jetbrains.anko.AlertBuilder

/**
 * Applied to an alert builder, passes the error held in result to message.
 */
class DialogMessageSetter(private val result: ErrorResult) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.showError()
    }

    private fun AlertBuilder<DialogInterface>.showError() {
        message = result.error
    }
}
