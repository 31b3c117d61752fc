package one.phobos.omnichan.models

/**
 * One post of a catalog or thread. The fields named as in the sites' JSON are filled by Gson; the
 * var fields formattedComment, thumbnail_string, image_string, spoiler_thumbnail, postreplies,
 * repliesTo, timeStamp, id_color, fileInfo and troll_country are filled by PostParser.
 */
interface Post : PostImageData {
    val comment: String
    val closed: Int
    val country: String
    val sticky: Int
    var id_color: Pair<Int, Int>
    val id: String
    val no: String
    val time: Long
    val last_modified: Long
    var name: String
    var trip: String
    val spoiler: Int
    val custom_spoiler: Int
    var spoiler_thumbnail: String
    var subject: String
    override val tim: String
    var timeStamp: CharSequence
    override val ext: String
    val replies: Int
    val archived_on: Long
    val images: Int
    val unique_ips: Int
    val omitted_images: Int
    var postreplies: MutableSet<String>
    val embed: String
    var tn_h: Int
    var tn_w: Int
    var h: Int
    var w: Int
    override val filename: String
    val resto: String
    var formattedComment: CharSequence
    val extra_files: List<ExtraImage>?
    var image_string: String
    var thumbnail_string: String
    var troll_country: String
    val country_name: String
    val multiImage: Boolean
    var repliesTo: MutableSet<String>
    override var md5: String
    val fsize: Int
    var fileInfo: String
}
