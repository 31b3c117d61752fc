package one.phobos.omnichan.models

/** A 4chan or 420chan thread JSON. */
data class Thread(val posts: MutableList<ChanPost> = mutableListOf())
