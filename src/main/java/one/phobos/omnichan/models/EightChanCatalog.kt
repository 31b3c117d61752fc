package one.phobos.omnichan.models

/** One page of an 8chan (vichan) catalog.json. */
data class EightChanCatalog(val threads: List<EightChanPost> = emptyList())
