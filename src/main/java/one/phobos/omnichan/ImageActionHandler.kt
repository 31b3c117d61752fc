package one.phobos.omnichan

import android.app.Activity
import android.net.Uri
import java.net.URLEncoder

/**
 * Handles the items of reverse_image_menu (group imageGroup): each searches one engine for the
 * image at imageUrl, opened outside the app.
 */
object ImageActionHandler {
    fun handleImageAction(activity: Activity, itemId: Int, imageUrl: String) {
        val encoded = URLEncoder.encode(imageUrl, "UTF-8")
        val searchUrl = when (itemId) {
            R.id.reverse_google -> "https://www.google.com/searchbyimage?image_url=$encoded"
            R.id.reverse_yandex -> "https://yandex.com/images/search?rpt=imageview&url=$encoded"
            R.id.reverse_tineye -> "https://tineye.com/search?url=$encoded"
            R.id.reverse_iqdb -> "https://iqdb.org/?url=$encoded"
            R.id.reverse_saucenao -> "https://saucenao.com/search.php?url=$encoded"
            else -> return
        }
        UrlLauncher.launch(activity, Uri.parse(searchUrl))
    }
}
