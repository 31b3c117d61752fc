/*
 * Declares what a site client offers: URL builders, blocking board, catalog and thread fetches,
 * and posting. In the 420chan client, post outcomes and fetch failures arrive as EventBus events
 * rather than return values.
 */
package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri

import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.PostImageData

/**
 * Common contract for every site client. ChanApiFactory hands out one shared instance per Site, so
 * implementations are expected to be singletons.
 */
interface ChanClient {
    var protocol: String

    fun fetchBoardTitle(board: String): String?

    fun getSpoilerUrl(board: String, page: Int): String

    fun getThreadUrl(board: String, thread: String, postId: String?): String

    fun getThumbnailUrl(board: String, post: PostImageData): String

    fun getImageUrl(board: String, post: PostImageData): String

    fun fetchCatalog(board: String, context: Context): List<Post>

    fun fetchThread(board: String, thread: String, context: Context): List<Post>

    fun deletePost(board: String, thread: String, post: String, password: String)

    /**
     * Returns nothing. In the 420chan client the outcome arrives later as a ThreadRequest event.
     * Overrides inherit these defaults, since Kotlin does not let them redeclare default values.
     */
    fun makePost(postData: NewPost, pass: String = "", token: String = "", imageFiles: List<ImageData>? = null, headers: Boolean = true, fields: List<Pair<String, String>>? = null)

    fun getBoards(): List<ChanBoard>?

    fun matchesBoardUrl(url: String, board: String): Boolean

    fun getReportUrl(board: String, thread: String): Uri

    val pageCount: Int

}
