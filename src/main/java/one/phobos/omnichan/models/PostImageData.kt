package one.phobos.omnichan.models

/**
 * What a client needs to build a file's thumbnail and image URLs: the stored name (tim), the
 * extension with its dot (e.g. ".jpg"), the MD5 and the original file name.
 */
interface PostImageData {
    val tim: String
    val ext: String
    val md5: String
    val filename: String
}
