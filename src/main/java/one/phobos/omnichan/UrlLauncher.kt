package one.phobos.omnichan

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a link outside the app, in whichever app handles it (usually the browser).
 */
object UrlLauncher {
    fun launch(ctx: Context, uri: Uri) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
