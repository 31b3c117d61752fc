package one.phobos.omnichan.models

/** A bookmarked thread; time is in seconds and photo holds the JPEG of the OP's thumbnail. */
class BookmarkPost(
    val id: Int,
    val position: Int,
    val chan: String,
    val board: String,
    val thread: String,
    val time: Long,
    val subject: String,
    val comment: String,
    val photo: ByteArray
)
