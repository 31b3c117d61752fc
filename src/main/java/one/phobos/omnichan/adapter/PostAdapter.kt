/*
 * Builds a ListView adapter that turns a list of Post replies into freshly inflated CardViews, one
 * per position, and precomputes a flat list of PhotoInfo entries for an image pager. The
 * constructor walks the replies once to fill photoInfos, adding ad entries in the free flavor.
 * getView later hands that list to ViewPagerActivity when a thumbnail is tapped. Taps on the text,
 * the card and the replies button are not handled here; they are posted to the default EventBus.
 * Outside highlight mode, quote links that point at highlightNum are recolored with dimColor.
 */
package one.phobos.omnichan.adapter

import android.content.Context
import android.graphics.Color
import android.preference.PreferenceManager
import android.support.v7.widget.CardView
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.post.view.*

import one.phobos.omnichan.BuildConfig
import one.phobos.omnichan.R
import one.phobos.omnichan.activities.ViewPagerActivity
import one.phobos.omnichan.event.PostClickAction
import one.phobos.omnichan.event.PostNumber
import one.phobos.omnichan.models.ExtraImage
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.QuoteLink

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.dip
import org.jetbrains.anko.verbose
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

/**
 * highlightMode chooses between two uses of highlightNum: when true, the post whose number matches
 * gets the theme highlight background; when false, quote links to that number are dimmed instead.
 */
class PostAdapter(
        private val replies: List<Post>,
        adsAllowed: Boolean,
        private val highlightNum: String,
        private val highlightMode: Boolean
) : BaseAdapter(), AnkoLogger {
    var photoInfos: List<PhotoInfo> = listOf()
        private set

    init {
        val adsEnabled = BuildConfig.FLAVOR == "free" && adsAllowed
        val photoInfoList = mutableListOf<PhotoInfo>()
        // i counts entries already added to photoInfoList, ads included, not replies. The ad check
        // runs only at the start of each reply, so an ad is added only when i is exactly a nonzero
        // multiple of ten there. For example, with i at 10, an ad goes in before that reply's
        // photos and i becomes 11.
        var i = 0
        replies.forEachIndexed { index: Int, post: Post ->
            // add ad
            if (adsEnabled && i % 10 == 0 && i != 0) {
                photoInfoList.add(PhotoInfo.AD_INFO())
                i += 1
            }

            // add photo info
            val thumbnail = post.thumbnail_string
            // A reply with an empty thumbnail string adds nothing, not even its extra files. Each
            // PhotoInfo stores the reply's index in replies.
            if (thumbnail != "") {
                photoInfoList.add(PhotoInfo(post, index))
                i += 1

                // Extra images are added right after the reply's main thumbnail, so all of one
                // post's images stay adjacent in photoInfos.
                if (post.extra_files?.isNotEmpty() == true) {
                    post.extra_files?.forEach { extraImage: ExtraImage ->
                        photoInfoList.add(PhotoInfo(extraImage, index))
                        i += 1
                    }
                }
            }
        }
        photoInfos = photoInfoList
    }
    override fun getItem(position: Int): Any = getPost(position)

    fun getPost(position: Int) = replies[position]

    fun setViewVisible(view: View, condition: Boolean) {
        view.visibility = if (condition) View.VISIBLE else View.GONE
    }

    override fun getCount() = replies.size

    /**
     * The ID is the post number string parsed as a Long, so a non-numeric no makes toLong throw.
     */
    override fun getItemId(position: Int) = getPost(position).no.toLong()

    /**
     * Alpha is kept. Red and blue are inverted and then scaled by 0.65, and green is only scaled.
     * For example, white (255,255,255) becomes (0,166,0), and (120,153,34) becomes (88,99,144). No
     * channel can exceed 166, so the min calls never change the result.
     */
    fun dimColor(color: Int): Int {
        val alpha = android.graphics.Color.alpha(color)
        var red = android.graphics.Color.red(color)
        var green = android.graphics.Color.green(color)
        var blue = android.graphics.Color.blue(color)

        red   = Math.round(0.65f * (255 - red))
        green = Math.round(0.65f * green)
        blue  = Math.round(0.65f * (255 - blue))

        return android.graphics.Color.argb(alpha,
                Math.min(red, 255),
                Math.min(green, 255),
                Math.min(blue, 255))
    }

    /**
     * Mutates the given span in place. For each QuoteLink whose value equals highlightNum, it
     * reads the first ForegroundColorSpan over the same range and adds a dimmed
     * ForegroundColorSpan on top. first() throws if no color span covers that range.
     */
    fun highlightQuoteLinks(span: SpannableString) {
        val quoteLinks = span.getSpans(0, span.length, QuoteLink::class.java)

        quoteLinks.forEach {
            val start = span.getSpanStart(it)
            val end = span.getSpanEnd(it)
            if ("${it.value}" == highlightNum) {
                val colorspan = span.getSpans(start, end, ForegroundColorSpan::class.java).first()
                span.setSpan(ForegroundColorSpan(dimColor(colorspan.foregroundColor)), start, end, 0)
            }
        }
    }

    /**
     * convertView is ignored, so every call inflates a new card. parent must be non-null because
     * the context comes from it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val e = replies[position]
        val context = parent!!.context

        val cardView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(one.phobos.omnichan.pro.R.layout.post, null) as CardView

        //Highlighted Post
        verbose(e.no.plus("  --- ").plus(highlightNum))
        if (highlightMode && e.no == highlightNum) {
            // Reads highlight_color from the current theme and falls back to black. The typed
            // array is recycled right after the read.
            val typedArray = cardView.context.theme.obtainStyledAttributes(intArrayOf(one.phobos.omnichan.pro.R.attr.highlight_color))
            val color = typedArray.getColor(0, Color.BLACK)
            typedArray.recycle()
            cardView.setCardBackgroundColor(color)
            verbose("Highlighted!")
        }

        cardView.radius = 0F

        setViewVisible(cardView.imageButton, false)

        // post text
        cardView.post_text.text = e.formattedComment
        cardView.post_text.movementMethod = LinkMovementMethod.getInstance()
        cardView.post_text.setOnClickListener {
            // only react when no text is selected
            if (cardView.post_text.selectionStart == -1 && cardView.post_text.selectionEnd == -1) {
                EventBus.getDefault().post(PostNumber(e.no))
            }
        }

        // subject
        cardView.subject.text = e.subject
        setViewVisible(cardView.subject, e.subject != "")

        // pinned/closed
        setViewVisible(cardView.pinned, e.sticky == 1)
        setViewVisible(cardView.closed, e.closed == 1)

        // thumbnail
        setViewVisible(cardView.thumbnail, e.tim.isNotEmpty())

        // replies button
        if (e.postreplies.isNotEmpty()) {
            // Exactly one reply uses the singular string; any larger count uses the plural one.
            val str = if (e.postreplies.size == 1) R.string.num_replies else R.string.num_replies_plural
            setViewVisible(cardView.replies, true)
            cardView.replies.text = "${e.postreplies.size} ${cardView.context.getString(str)}"
            cardView.replies.find<Button>(R.id.replies)
                    .setOnClickListener {
                        // Carries the whole post with actionReply so a subscriber can show its
                        // replies.
                        EventBus.getDefault().post(PostClickAction(null, PostClickAction.actionReply, 0, e, ""))
                    }
        } else {
            setViewVisible(cardView.replies, false)
        }

        if (e.tim.isNotEmpty()) {
            val dp = 64
            cardView.thumbnail.layoutParams.height = cardView.context.dip(dp)
            cardView.thumbnail.layoutParams.width = cardView.context.dip(dp)
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
			// When the SFW preference is on, a fixed placeholder drawable replaces the real
			// thumbnail.
			val sfwMode = pref.getBoolean("sfw_mode_preference", false)
			if (sfwMode) {
				Glide.with(cardView.context)
					.load(R.drawable.image_hidden)
					.into(cardView.thumbnail)
			} else {
				Glide.with(context)
					.asBitmap()
					.apply(RequestOptions.centerCropTransform().override(dp, dp)
						.format(DecodeFormat.PREFER_ARGB_8888))
					.load(e.thumbnail_string)
					.into(cardView.thumbnail)
			}
        }

        // post number
        cardView.no.text = e.no

        // post name and poster id
        cardView.name.text = e.name
        if (e.id == "") {
            cardView.poster_id.visibility = View.GONE
        } else {
            cardView.poster_id.visibility = View.VISIBLE
            cardView.poster_id.text = e.id

            // id_color is a pair: first is the background color and second is the text color of
            // the poster ID badge.
            val idColor = e.id_color
            cardView.poster_id.textColor = idColor.second
            (cardView.poster_id as View).backgroundColor = idColor.first
        }

        // country
        val hasFlag = e.country != "" || e.troll_country != ""
        setViewVisible(cardView.country, hasFlag)// hide the whole thing if neither are set
        // this just sets the flag
        if (hasFlag) {
            try {
                // The flag drawable is looked up by reflection from a field name: an underscore
                // plus the lowercased country code, or "_troll_" plus the lowercased troll code. A
                // real country takes precedence over a troll code. Any lookup failure is
                // swallowed, and the image view keeps whatever it had.
                val fieldName = if (e.country != "") "_".plus(e.country.toLowerCase()) else "_troll_".plus(e.troll_country.toLowerCase())
	            val field = R.drawable::class.java.getField(fieldName)
	            cardView.country.imageResource = field.getInt(null)
	            } catch (e: Exception) {

            }
        }

        // attach click listener to whole post
	    cardView.onClick {
	    	EventBus.getDefault().post(PostNumber(e.no))
	    }

		// open the viewpager
		cardView.thumbnail.onClick {
			// Passes the full photoInfos list along with this post's thumbnail string as the
			// filename, so the pager receives every image together with this post's own one.
			cardView.context.startActivity<ViewPagerActivity>(
					Pair("photoInfo", photoInfos),
					Pair("filename", e.thumbnail_string),
					Pair("isCatalog", false)
					)
		}

        // lastly, highlight the post links
        if (!highlightMode) {
            // Runs last, after post_text already holds the comment, and changes that text's spans
            // in place. The cast requires the stored text to be a SpannableString.
            highlightQuoteLinks(cardView.post_text.text as SpannableString)
        }

        return cardView
    }
}
