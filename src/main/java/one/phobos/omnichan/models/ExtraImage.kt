package one.phobos.omnichan.models

/**
 * One entry of an 8chan post's "extra_files", filled by Gson. thumbnail_string and image_string
 * are filled by PostParser.
 */
data class ExtraImage(
    override val tim: String = "",
    override val ext: String = "",
    override val md5: String = "",
    override val filename: String = "",
    var thumbnail_string: String = "",
    var image_string: String = ""
) : PostImageData
