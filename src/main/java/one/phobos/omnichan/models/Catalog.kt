package one.phobos.omnichan.models

/** One page of a 4chan or 420chan catalog.json. */
data class Catalog(val threads: List<ChanPost> = emptyList())
