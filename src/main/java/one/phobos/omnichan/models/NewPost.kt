package one.phobos.omnichan.models

/**
 * A post to be sent. thread is "index" for a new thread, board has the "/b/" form, and time is the
 * milliseconds spent writing the post.
 */
data class NewPost(
    val thread: String,
    val name: String,
    val subject: String,
    val email: String,
    val comment: String,
    val board: String,
    val password: String = "",
    val flag: String = "",
    val time: Long = 0
)
