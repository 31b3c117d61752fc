package one.phobos.omnichan.models

/**
 * A user filter. chans and boards name where it applies unless allChans or allBoards is set;
 * filterType lists the FILTER_ fields it is matched against.
 */
data class Filter(
    val pattern: String,
    val chans: List<String> = emptyList(),
    val allChans: Boolean,
    val boards: List<String> = emptyList(),
    val allBoards: Boolean,
    val action: Int,
    val filterType: List<Int>,
    val isRegex: Boolean,
    val ignoreCase: Boolean
) {
    /** Plain text matches whole words only, e.g. "cat" matches "a cat sat" but not "concat". */
    val filterRegex: Regex
        get() {
            val regex = if (isRegex) pattern else "\\b${Regex.escape(pattern)}\\b"
            return if (ignoreCase) Regex(regex, RegexOption.IGNORE_CASE) else Regex(regex)
        }

    companion object {
        const val ACTION_HIDE = 0
        const val FILTER_SUBJECT = 0
        const val FILTER_COMMENT = 1
    }
}
