/*
 * Builds the video view in code and ties playback to two signals: the pager's visibility hint and
 * the fragment lifecycle. newInstance puts the URLs in the arguments, onCreate reads the photo
 * URL, and onCreateView points a centered VideoView at it. The prepared listener,
 * setUserVisibleHint and onPause all act on the shared videoView reference. That reference is
 * cleared again in onDestroyView.
 */
package one.phobos.omnichan.addboard

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView

import one.phobos.omnichan.models.PhotoInfo

/**
 * Plays one video (webm/mp4) from its photo URL, looping. It only plays while its page is the one
 * shown; a tap shows the media controls.
 */
class VideoFragment : Fragment() {
    private var photoUrl: String? = null

    /**
     * Non-null only between onCreateView and onDestroyView, so a visibility hint that arrives
     * outside that span does nothing.
     */
    private var videoView: VideoView? = null

    /**
     * The URLs go through the arguments Bundle, so onCreate can read them again when the fragment
     * is recreated.
     */
    companion object {
        fun newInstance(photoInfo: PhotoInfo) = VideoFragment().apply {
            arguments = Bundle().apply {
                putString("photo", photoInfo.photoUrl)
                putString("thumbnail", photoInfo.thumbnailUrl)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUrl = arguments?.getString("photo")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ctx = inflater.context
        val view = FrameLayout(ctx)
        val video = VideoView(ctx)
        view.addView(video, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER))
        video.setMediaController(MediaController(ctx))
        // Playback waits for preparation; if the page is hidden by then, it starts only when a
        // later setUserVisibleHint(true) arrives.
        video.setOnPreparedListener { player ->
            player.isLooping = true
            if (userVisibleHint) {
                video.start()
            }
        }
        video.setVideoURI(Uri.parse(photoUrl))
        videoView = video
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The pager may call this before the view exists, so the call is null-safe.
        if (isVisibleToUser) videoView?.start() else videoView?.pause()
    }

    override fun onPause() {
        super.onPause()
        // Nothing restarts playback on resume; it continues only after the next visible hint.
        videoView?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        videoView?.stopPlayback()
        // Clearing the reference after stopPlayback keeps later hints from touching a released
        // view.
        videoView = null
    }
}
