package one.phobos.omnichan.models

/** A board as a site's board list describes it. */
data class ChanBoard(val board: String, val title: String?, val desc: String?, val sfw: Boolean)
