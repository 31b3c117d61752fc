package one.phobos.omnichan.models

/** An 8chan (vichan) thread JSON. */
data class EightChanThread(val posts: MutableList<EightChanPost> = mutableListOf())
