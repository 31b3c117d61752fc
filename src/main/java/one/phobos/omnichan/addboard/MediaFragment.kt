/*
 * Shows one media item from a PhotoInfo: newInstance stores the photo and thumbnail URLs in the
 * arguments, onCreate reads them back and picks a kind, and onCreateView builds the view for that
 * kind. A photo URL starting with the YouTube image host is drawn itself with a play icon on top,
 * and a tap opens a youtu.be link. Any other photo URL is read as a hyphen-separated embed string:
 * the thumbnail is drawn with a captioned site name, and a tap opens the embedded href. Keeping
 * the URLs in the arguments lets a recreated fragment rebuild the same state.
 */
package one.phobos.omnichan.addboard

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import one.phobos.omnichan.R
import one.phobos.omnichan.UrlLauncher
import one.phobos.omnichan.models.PhotoInfo

import org.jetbrains.anko.AnkoLogger
import android.net.Uri

class MediaFragment : Fragment(), AnkoLogger {
    /**
     * Other classes can read this, but it is set only from the arguments in onCreate.
     */
    var photoUrl: String? = null
        private set

    private var thumbnailUrl: String? = null

    /**
     * Set to "youtube" or "embed" in onCreate, which runs before onCreateView switches on it.
     */
    private var mediaKind: String = ""

    companion object Factory {
        /**
         * The keys "photo" and "thumbnail" must match the ones onCreate reads.
         */
        fun newInstance(photoInfo: PhotoInfo) = MediaFragment().apply {
            arguments = Bundle().apply {
                putString("photo", photoInfo.photoUrl)
                putString("thumbnail", photoInfo.thumbnailUrl)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUrl = arguments?.getString("photo")
        thumbnailUrl = arguments?.getString("thumbnail")
        mediaKind =
            if (photoUrl!!.startsWith("https://img.youtube")) "youtube" else "embed"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        when (mediaKind) {
            "embed" -> context?.let { ctx ->
                val view = FrameLayout(ctx)
                val imageView = ImageView(ctx)
                view.addView(imageView)
                // For embeds the photo URL is not an image, so only the thumbnail is loaded.
                Glide.with(view).load(thumbnailUrl).into(imageView)
                // photo URL for embeds has the form "<prefix>-<site>-<href>"; the href may hold hyphens
                val (_, site, href) = photoUrl!!.split("-", limit = 3)
                TextView(ctx).also {
                    it.setBackgroundColor(Color.BLACK)
                    it.setTextColor(Color.WHITE)
                    it.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    it.text = "$site embed. Click to open"
                }.also {
                    // Added after the image, so the caption draws on top of it, full width and
                    // centred.
                    view.addView(
                        it, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                    )
                }
                // The whole frame is the tap target, and the launch needs the fragment to be
                // attached to an activity.
                view.setOnClickListener {
                    UrlLauncher.launch(activity!!, Uri.parse(href))
                }
                view
            }
            "youtube" -> context?.let { ctx ->
                val view = FrameLayout(ctx)
                val imageView = ImageView(ctx)
                view.addView(imageView)
                // Here the photo URL itself is the thumbnail image.
                Glide.with(view).load(photoUrl).into(imageView)
                val playView = ImageView(ctx).also {
                    // These sizes are raw pixels, not dp, for a square centred over the thumbnail.
                    it.layoutParams = FrameLayout.LayoutParams(256, 256, Gravity.CENTER)
                }
                view.addView(playView)
                Glide.with(view).load(R.drawable.yt_play).into(playView)
                view.setOnClickListener {
                    val videoId =
                        Regex(".*/([a-zA-Z0-9_-]+)/0\\.[a-z]+").find(photoUrl!!)?.groupValues?.get(1)
                    val url = "http://youtu.be/$videoId"
                    UrlLauncher.launch(activity!!, Uri.parse(url))
                }
                view
            }
            else -> ImageView(context)
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
