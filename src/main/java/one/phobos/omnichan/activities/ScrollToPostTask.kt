package one.phobos.omnichan.activities

import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.models.Post
import org.jetbrains.anko.a
import org.jetbrains.anko.coroutines.experimental.bg

private class ScrollToPostTask(private val fragment: BoardActivity, private val postId: String) {
    suspend operator fun invoke() = run {
        // Reload the posts on a background thread; a failure leaves an empty list
        val nodes = bg {
            fragment.catalogPosts =
                    getCache(fragment)[fragment.chan.name, fragment.boardName, fragment.threadID]
            try {
                fragment.posts
            } catch (e: Exception) {
                fragment.a(e)
                e.printStackTrace()
                ArrayList<Post>()
            }
        }.await()
        fragment.showCatalogPosts(nodes, false)

        // Posted to the list view so the scroll runs on the UI thread after the items from
        // showCatalogPosts are in the adapter.
        fragment.catalog.post {
            // An empty postId means no target post, so the list goes to its last item.
            if (postId != "") {
                val p = fragment.adapter.items.firstOrNull { it.no == postId }
                // With no matching post, p is null and idx becomes -1.
                val idx = fragment.adapter.items.indexOf(p)
                fragment.adapter.selectPosition(idx)
                val firstVisibleItem = fragment.toRecyclerPosition(idx)
                // A negative recycler position also falls back to the last item.
                if (firstVisibleItem >= 0)
                    fragment.catalog.scrollToPosition(firstVisibleItem)
                else
                    fragment.catalog.scrollToPosition(fragment.adapter.items.size - 1)
            } else
                fragment.catalog.scrollToPosition(fragment.adapter.items.size - 1)
            fragment.bookmarkPost(fragment.adapter.items.last())
        }
    }
}
