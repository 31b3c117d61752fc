package one.phobos.omnichan.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One page of the gallery. filename is the file's original name with its extension, and
 * galleryPosition is the index of its post in the list it came from. The type follows from
 * photoUrl: an empty photoUrl is an ad page, a YouTube thumbnail ("https://img.youtube...") or an
 * "embed-<site>-<href>" URL is an embed, and otherwise the extension decides.
 */
data class PhotoInfo(
    val thumbnailUrl: String,
    val photoUrl: String,
    val filename: String,
    val galleryPosition: Int
) : Parcelable {

    constructor(post: Post, index: Int) :
            this(post.thumbnail_string, post.image_string, post.filename + post.ext, index)

    constructor(extraImage: ExtraImage, index: Int) :
            this(extraImage.thumbnail_string, extraImage.image_string, extraImage.filename + extraImage.ext, index)

    val type: Int
        get() = when {
            photoUrl == "" -> AD
            photoUrl.startsWith("https://img.youtube") || photoUrl.startsWith("embed-") -> EMBED
            else -> when (photoUrl.substringAfterLast('.').lowercase()) {
                "gif" -> GIF
                "webm", "mp4" -> WEBM
                else -> PHOTO
            }
        }

    /** The name a saved copy gets: the original file name, else the last part of the URL. */
    val prettyName: String
        get() = if (filename != "") filename else photoUrl.substringAfterLast('/')

    /** Ads and embeds are pages, not files. */
    val downloadable: Boolean
        get() = type == PHOTO || type == GIF || type == WEBM

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumbnailUrl)
        parcel.writeString(photoUrl)
        parcel.writeString(filename)
        parcel.writeInt(galleryPosition)
    }

    override fun describeContents(): Int = 0

    companion object {
        const val PHOTO = 0
        const val GIF = 1
        const val WEBM = 2
        const val EMBED = 3
        const val AD = 4

        fun AD_INFO() = PhotoInfo("", "", "", 0)

        @JvmField
        val CREATOR: Parcelable.Creator<PhotoInfo> = object : Parcelable.Creator<PhotoInfo> {
            override fun createFromParcel(parcel: Parcel) = PhotoInfo(
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<PhotoInfo>(size)
        }
    }
}
