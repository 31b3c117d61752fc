package one.phobos.omnichan.models

import one.phobos.omnichan.api.Site

/**
 * A board on the user's board list. board is in the "/g/" form and chan is the site's title,
 * e.g. "4chan".
 */
data class ChanBoardListItem(val position: Int, val board: String, val title: String, val chan: String) {
    val chanEnum: Site
        get() = Site.lookup.forTitle(chan)

    /** The site's icon (a raw resource). */
    val favicon: Int
        get() = chanEnum.iconRes

    override fun toString(): String = board
}
