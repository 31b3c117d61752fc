package one.phobos.omnichan.activities

import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.models.Post
import kotlinx.android.synthetic.main.activity_board.*
import org.jetbrains.anko.error
import org.jetbrains.anko.coroutines.experimental.bg

class RefreshPostsTask(private val fragment: BoardActivity, private val position: Int) {
    suspend operator fun invoke() {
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
        // A new thread is bookmarked at its last post once, then the flag is cleared so later
        // refreshes skip this. A load that gave no posts leaves the flag for the next refresh.
        if (fragment.isNewThread && fragment.adapter.catalogPosts.isNotEmpty()) {
            (fragment.bookmarkPost(fragment.adapter.catalogPosts.last()))
            fragment.isNewThread = false
        }
        // Zero or below means no scroll was asked for; the scroll is posted so it follows the new
        // list.
        if (position > 0)
            fragment.catalog.post {
                fragment.catalog.scrollToPosition(position)
            }
    }
}
