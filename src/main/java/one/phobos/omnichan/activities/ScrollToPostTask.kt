/*
 * Reloads the thread's posts off the main thread and shows them. It then highlights the post whose
 * number matches postId and scrolls the catalog to it. With no id, or a negative mapped position,
 * it scrolls to the last post, and it always bookmarks the last post when there is one.
 */
package one.phobos.omnichan.activities

import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.models.Post
import kotlinx.android.synthetic.main.activity_board.*
import org.jetbrains.anko.error
import org.jetbrains.anko.coroutines.experimental.bg

class ScrollToPostTask(private val fragment: BoardActivity, private val postId: String) {
    suspend operator fun invoke() = run {
        // Reload the posts on a background thread; a failure leaves an empty list
        val nodes = bg {
            fragment.postIds =
                    getCache(fragment).getUserPosts(fragment.chan.title, fragment.boardName, fragment.threadID)
            try {
                fragment.getPosts()
            } catch (e: Exception) {
                fragment.error(e)
                e.printStackTrace()
                ArrayList<Post>()
            }
        }.await()
        fragment.showCatalogPosts(nodes, false)

        // Queued on the catalog view, so the lookup and scroll run after showCatalogPosts returns.
        fragment.catalog.post {
            if (postId != "") {
                val p = fragment.adapter.catalogPosts.firstOrNull { it.no == postId }
                // An id with no match gives null, so indexOf yields -1, which is then stored as
                // the highlight position.
                val idx = fragment.adapter.catalogPosts.indexOf(p)
                fragment.adapter.highlightPosition = idx
                val firstVisibleItem = fragment.toRecyclerPosition(idx)
                // A negative mapped position falls back to scrolling to the last post.
                if (firstVisibleItem >= 0)
                    fragment.catalog.scrollToPosition(firstVisibleItem)
                else
                    fragment.catalog.scrollToPosition(fragment.adapter.catalogPosts.size - 1)
            } else
                fragment.catalog.scrollToPosition(fragment.adapter.catalogPosts.size - 1)
            // Skipped when the list is empty.
            fragment.adapter.catalogPosts.lastOrNull()?.let { fragment.bookmarkPost(it) }
        }
    }
}
