package one.phobos.omnichan.models

import com.google.gson.annotations.SerializedName

/**
 * A post of the 4chan and 420chan JSON APIs. Gson maps the keys "com" and "sub" to comment and
 * subject; every other field uses its own property name as its key. Every parameter has a
 * default, so a missing key keeps its default value.
 */
data class ChanPost(
    @SerializedName("com")
    override val comment: String = "",
    override val closed: Int = 0,
    override val country: String = "",
    override val sticky: Int = 0,
    override var id_color: Pair<Int, Int> = Pair(0, 0),
    override val id: String = "",
    override val no: String = "",
    override val time: Long = 0,
    override val last_modified: Long = 0,
    override var name: String = "Anonymous",
    override var trip: String = "",
    override val spoiler: Int = 0,
    override val custom_spoiler: Int = 0,
    override var spoiler_thumbnail: String = "",
    @SerializedName("sub")
    override var subject: String = "",
    override val tim: String = "",
    override var timeStamp: CharSequence = "",
    override val ext: String = "",
    override val replies: Int = 0,
    override val archived_on: Long = 0,
    override val images: Int = 0,
    override val unique_ips: Int = 0,
    override val omitted_images: Int = 0,
    override var postreplies: MutableSet<String> = mutableSetOf(),
    override val embed: String = "",
    override var tn_h: Int = 0,
    override var tn_w: Int = 0,
    override var h: Int = 0,
    override var w: Int = 0,
    override val filename: String = "",
    override val resto: String = "",
    override var formattedComment: CharSequence = "",
    override val extra_files: List<ExtraImage> = emptyList(),
    override var image_string: String = "",
    override var thumbnail_string: String = "",
    override var troll_country: String = "",
    override val country_name: String = "",
    override val multiImage: Boolean = false,
    override var repliesTo: MutableSet<String> = mutableSetOf(),
    override var md5: String = "",
    override val fsize: Int = 0,
    override var fileInfo: String = ""
) : Post
