/*
 * Adapts a list of Post objects for a RecyclerView that shows either a board catalog or one
 * thread, choosing the card layout from shared preferences. addPosts appends posts and rebuilds
 * the photo list and the post-number map from every post held, and the RecyclerView then calls
 * getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder. onCreateViewHolder
 * stores the preferences in the companion object, and PostHolder and FooterHolder read them from
 * there, so no holder may be built or bound before it has run. Each holder turns taps into
 * PostClickAction events posted on the default EventBus and carrying the tapped item view.
 */
package one.phobos.omnichan.adapter

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.preference.PreferenceManager
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.support.v7.widget.DialogTitle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions

import one.phobos.omnichan.LinkHelper
import one.phobos.omnichan.R
import one.phobos.omnichan.api.Site
import one.phobos.omnichan.event.PostClickAction
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.models.Post

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.childrenSequence
import org.jetbrains.anko.dip
import org.jetbrains.anko.info
import org.jetbrains.anko.textColor

/**
 * In thread mode (isCatalog false) one footer row is added after the posts, and adsAllowed matters
 * only when ads are enabled.
 */
class PostRecyclerAdapter(private val isCatalog: Boolean,
                   _boardString: String,
                   _chan: Site,
                   adsAllowed: Boolean?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AnkoLogger {

    private val chan = _chan
    private val boardString = _boardString

    /**
     * Holds the posts in display order; onBindViewHolder indexes it by adapter position, and
     * addPosts only appends to it.
     */
    val catalogPosts = ArrayList<Post>()

    /**
     * Position of the row drawn with the highlight colour; the default -1 matches no row.
     */
    var highlightPosition = -1

    /**
     * notFourChan lives in the companion object, so each new adapter overwrites the value that
     * every PostHolder reads, whichever adapter created it.
     */
    init {
        notFourChan = chan != Site.FOURCHAN
    }

    /**
     * Rebuilt by addPosts from all posts: one entry per thumbnail and per extra file, each
     * carrying the index of its post in catalogPosts.
     */
    var photoInfos: List<PhotoInfo> = emptyList()

    /**
     * Empties the data and redraws; photoInfos and postsByNo are kept until the next addPosts.
     */
    fun clearPosts() {
        catalogPosts.clear()
        notifyDataSetChanged()
    }

    /**
     * Only tells the RecyclerView that a row went away; the caller must already have changed
     * catalogPosts to match.
     */
    fun removePostAt(position: Int) {
        notifyItemRemoved(position)
    }

    /**
     * Only announces a new row; the post must already be in catalogPosts at that position.
     */
    fun insertPostAt(position: Int) {
        notifyItemInserted(position)
    }

    /**
     * State shared by every adapter and holder: prefs is set by onCreateViewHolder, and
     * notFourChan can be written only from inside this class.
     */
    companion object {
        private val VIEW_TYPE_POST = 0
        private val VIEW_TYPE_FOOTER = 1
        private val VIEW_TYPE_HIGHLIGHT = 2
        private const val VIEW_TYPE_SPACER = 3
        lateinit var prefs: SharedPreferences
        var squareThumbnails = false
        var notFourChan = false
            private set
        private var postsByNo = mapOf<String, Post>()
    }

    /**
     * The post layout is chosen first for every view type, even the footer, which inflates its own
     * layout and ignores it. Catalog mode on a catalog wins, then Compact, then Big Image (threads
     * only), else the default card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // Must run before any holder is built, because PostHolder's fields and FooterHolder.bind
        // read prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val cardStyle = prefs.getString("card_style", "Default")

        val holder = when {
            prefs.getBoolean("catalog_mode", false) && isCatalog -> {
                LayoutInflater.from(parent.context).inflate(R.layout.post_catalog, parent, false)
            }
            cardStyle == "Compact" -> LayoutInflater.from(parent.context).inflate(R.layout.post_compact, parent, false)
            cardStyle == "Big Image" && !isCatalog -> LayoutInflater.from(parent.context).inflate(R.layout.post_big, parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.post, parent, false)
        }

        // The highlight colour is applied once, when the holder is created; because highlighted
        // rows have their own view type, the RecyclerView never reuses such a holder for a plain
        // row.
        return if (viewType == VIEW_TYPE_POST) {
            PostHolder(holder, isCatalog, parent.width)
        } else if (viewType == VIEW_TYPE_HIGHLIGHT) {
            val theme = parent.context.theme
            // Reads highlight_color from the theme, falling back to black when the attribute is
            // missing.
            val styledAttributes = theme.obtainStyledAttributes(intArrayOf(R.attr.highlight_color))
            val highlightColor = styledAttributes.getColor(0, Color.BLACK)
            styledAttributes.recycle()
            val postCard = holder.findViewById<CardView>(R.id.card_view)
            postCard.setCardBackgroundColor(highlightColor)

            PostHolder(holder, isCatalog, parent.width)
        } else {
            val footerHolder = LayoutInflater.from(parent.context).inflate(R.layout.thread_footer, parent, false)
            FooterHolder(footerHolder)
        }
    }

    /**
     * The footer's position equals catalogPosts.size, which is past the end of the list, so it
     * cannot be bound by position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PostHolder) {
            info(holder)
            holder.bind(catalogPosts[position])
        } else {
            holder as FooterHolder
            // The footer shows reply, image and poster counts taken from the first post in the
            // list.
            holder.bind(catalogPosts.first())
        }
    }

    /**
     * Catalogs show only posts, while a thread adds one footer row: 5 posts give 6 rows, and an
     * empty thread gives 0 rows, with no footer.
     */
    override fun getItemCount() = when {
        isCatalog -> catalogPosts.size
        catalogPosts.size == 0 -> 0
        else -> catalogPosts.size + 1
    }

    /**
     * The footer test comes first, so a highlightPosition on the last row of a thread is drawn as
     * the footer. With one post, itemCount is 2 and position 1 is the footer; position 0 never is,
     * because of the position > 0 check.
     */
    override fun getItemViewType(position: Int) = when {
        position == itemCount - 1 && position > 0 && !isCatalog -> VIEW_TYPE_FOOTER
        position == highlightPosition -> VIEW_TYPE_HIGHLIGHT
        else -> VIEW_TYPE_POST
    }

    private val adsEnabled = "pro" == "free" && adsAllowed != false

    /**
     * Appends posts and then rebuilds both indexes from the whole list, not only the new posts. A
     * repeated post number keeps the later post in postsByNo. Passing clear = true skips
     * notifyDataSetChanged, so the caller must notify the RecyclerView itself.
     */
    fun addPosts(posts: ArrayList<Post>, clear: Boolean = false) {
        this.catalogPosts.addAll(posts)
        // i is the post's index in catalogPosts; adsCounter counts entries added to newPhotoInfos,
        // including ad entries.
        var i = 0
        var adsCounter = 0
        val newPostsByNo = mutableMapOf<String, Post>()
        val newPhotoInfos = mutableListOf<PhotoInfo>()
        catalogPosts.forEach { post ->
            newPostsByNo[post.no] = post
            // Checked once per post, before its images: after 10 image entries an ad entry is
            // added and the counter moves to 11. If a post with extra files pushes the counter
            // from 9 to 12, no ad is added.
            if (adsEnabled && adsCounter % 10 == 0 && adsCounter != 0) {
                newPhotoInfos.add(PhotoInfo.AD_INFO())
                adsCounter++
            }
            // Posts with no thumbnail add no entries, and their extra files are skipped too, but i
            // still advances so later indexes stay aligned with catalogPosts.
            if (post.thumbnail_string != "") {
                newPhotoInfos.add(PhotoInfo(post, i))
                adsCounter++
                post.extra_files?.forEach { extraImage ->
                    newPhotoInfos.add(PhotoInfo(extraImage, i))
                    adsCounter++
                }
            }

            i++
        }
        postsByNo = newPostsByNo
        this.photoInfos = newPhotoInfos
        if (!clear) {
            notifyDataSetChanged()
        }
    }

    private var filterText = ""

    /**
     * Shows thread totals and the state of the auto-refresh countdown; it reads prefs from the
     * companion object.
     */
    class FooterHolder(private val footerView: View) : RecyclerView.ViewHolder(footerView) {
        fun bind(catalogPost: Post) {
            val footerCountdown = footerView.findViewById<TextView>(R.id.footerCountdown)
            val footerReplies = footerView.findViewById<TextView>(R.id.footerReplies)
            footerReplies.text = catalogPost.replies.toString()
            val footerImages = footerView.findViewById<TextView>(R.id.footerImages)
            footerImages.text = catalogPost.images.toString()
            val footerPosters = footerView.findViewById<TextView>(R.id.footerPosters)
            footerPosters.text = catalogPost.unique_ips.toString()
            // A closed thread always shows the countdown view with the archived or closed text,
            // picked by archived_on > 0. Otherwise only its visibility is set, following
            // auto_refresh_enabled, and its text is left as it was.
            if (catalogPost.closed == 1) {
                footerCountdown.visibility = View.VISIBLE
                if (catalogPost.archived_on > 0) {
                    footerCountdown.text = footerView.context.getString(R.string.thread_is_archived)
                } else {
                    footerCountdown.text = footerView.context.getString(R.string.thread_is_closed)
                }
            } else if (!prefs.getBoolean("auto_refresh_enabled", true)) {
                footerCountdown.visibility = View.GONE
            } else {
                footerCountdown.visibility = View.VISIBLE
            }
        }
    }

    /**
     * columnWidth is the parent's width when the holder was created, and the Big Image sizes are
     * computed from it.
     */
    class PostHolder(itemView: View,
                     private val isCatalog: Boolean,
                     private val columnWidth: Int) : RecyclerView.ViewHolder(itemView), AnkoLogger {
        private var nameText: TextView = itemView.findViewById(R.id.name)
        val commentText: TextView = itemView.findViewById(R.id.post_text)
        private var imageThumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        private var pinnedIcon: ImageView = itemView.findViewById(R.id.pinned)
        private var closedIcon: ImageView = itemView.findViewById(R.id.closed)
        private var flagIcon: ImageView = itemView.findViewById(R.id.country)
        private var subjectText: TextView = itemView.findViewById(R.id.subject)
        private var postNumber: TextView = itemView.findViewById(R.id.no)
        private var repliesButton: Button = itemView.findViewById(R.id.replies)
        private var imagesButton: Button = itemView.findViewById(R.id.images)
        private var timeStampText: TextView = itemView.findViewById(R.id.timeStamp)
        private var cardView: CardView = itemView.findViewById(R.id.card_view)
        /**
         * These preferences are read once per holder, so a change takes effect only in holders
         * created after it.
         */
        private var cardStyle: String? = prefs.getString("card_style", "Default")
        private var hiResThumbnail: Boolean = prefs.getBoolean("hi_res_thumbnail", false)
        private var showFilename: Boolean = prefs.getBoolean("show_filename", false)
        private var sfwMode: Boolean = prefs.getBoolean("sfw_mode_preference", false)
        private var fileInfoText: TextView = itemView.findViewById<TextView>(R.id.file_info)
        private var catalogMode: Boolean = prefs.getBoolean("catalog_mode", false)

        init {
            commentText?.movementMethod = LinkMovementMethod.getInstance()
            cardView = itemView.findViewById(R.id.card_view)
            subjectText?.textColor = prefs.getInt("subject_color", Color.RED)
            if (isCatalog) {
                // Catalog cards cut the comment to 10 lines in catalog mode or 15 otherwise,
                // ending with an ellipsis.
                commentText.maxLines = if (catalogMode) 10 else 15
                commentText.ellipsize = TextUtils.TruncateAt.END
                imagesButton.visibility = View.VISIBLE
                commentText.setOnClickListener({
                    // A selection start and end of -1 means no text is selected, so a tap opens
                    // the thread, but a tap that ends a text selection does not.
                    if (commentText.selectionStart == -1
                            && commentText.selectionEnd == -1) {
                        EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionThread, 0, null, ""))
                    }
                })
            }
            // A tap on the card opens the thread, the image button sends the image action, and the
            // thumbnail sends the photo action.
            itemView.setOnClickListener({
                EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionThread, 0, null, ""))
            })
            itemView.findViewById<ImageButton>(R.id.imageButton).setOnClickListener({
                EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionImage, 0, null, ""))
            })
            itemView.findViewById<ImageView>(R.id.thumbnail).setOnClickListener({
                EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionPhoto, 0, null, ""))
            })
            // The index values 0-3 match the indices into extra_files that bind uses for the
            // four extra image views. They are set wherever bind shows the header block.
            if (notFourChan && (!catalogMode || !isCatalog)) {
                itemView.findViewById<ImageView>(R.id.extraImage1).setOnClickListener({
                    EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionExtra, 0, null, ""))
                })
                itemView.findViewById<ImageView>(R.id.extraImage2).setOnClickListener({
                    EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionExtra, 1, null, ""))
                })
                itemView.findViewById<ImageView>(R.id.extraImage3).setOnClickListener({
                    EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionExtra, 2, null, ""))
                })
                itemView.findViewById<ImageView>(R.id.extraImage4).setOnClickListener({
                    EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionExtra, 3, null, ""))
                })
            }
            // The replies button sends the reply action, and the images button opens the thread
            // like a card tap.
            itemView.findViewById<Button>(R.id.replies).setOnClickListener({
                EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionReply, 0, null, ""))
            })
            itemView.findViewById<Button>(R.id.images).setOnClickListener({
                EventBus.getDefault().post(PostClickAction(itemView, PostClickAction.actionThread, 0, null, ""))
            })
        }

        /**
         * Binds one post into views that may still hold a previous post's state, so each optional
         * view is shown or hidden on every call and never just left as it was.
         */
        fun bind(catalogPost: Post) {
            with(itemView) {
                // The header block (name, id, file info, extra images, flag) is skipped only when
                // catalogMode and isCatalog are both true. The comment, thumbnail and icons
                // below are always bound.
                if (!catalogMode || !isCatalog) {
                    if (nameText.text != catalogPost.name) {
                        nameText.text = catalogPost.name
                    }
                    timeStampText.text = catalogPost.timeStamp
                    postNumber.text = catalogPost.no
                    // The poster id is shown only when the post has an id; its text and colours
                    // are set further down under the same condition.
                    val posterId = findViewById<TextView>(R.id.poster_id)
                    val posterIdVisibility = if (catalogPost.id != "")
                        View.VISIBLE else View.GONE
                    if (posterId.visibility != posterIdVisibility)
                        posterId.visibility = posterIdVisibility
                    if (showFilename && catalogPost.thumbnail_string != "") {
                        fileInfoText.visibility = View.VISIBLE
                        fileInfoText.text = catalogPost.fileInfo
                    } else {
                        fileInfoText.visibility = View.GONE
                    }
                    if (catalogPost.id != "") {
                        // id_color gives the badge fill and its text colour. mutate() gives this
                        // view its own copy of the drawable, so recolouring it does not spread to
                        // other views that share the same background.
                        val (idColor, idTextColor) = catalogPost.id_color
                        findViewById<TextView>(R.id.poster_id).textColor = idTextColor
                        findViewById<TextView>(R.id.poster_id).text = catalogPost.id
                        (posterId.background.mutate() as GradientDrawable).apply {
                            setColor(idColor)
                            invalidateSelf()
                        }
                    }
                    // The extra-image grid is shown only on sites other than 4chan and only for
                    // posts with at least one extra file.
                    with(findViewById<GridLayout>(R.id.extra_images)) {
                        val postHasImages = notFourChan && catalogPost.extra_files != null &&
                                catalogPost.extra_files?.isNotEmpty()!!
                        val postVisibility = if (postHasImages) View.VISIBLE else View.GONE
                        if (visibility != postVisibility) {
                            visibility = postVisibility
                        }
                    }
                    if (notFourChan && catalogPost.extra_files != null &&
                            catalogPost.extra_files?.isNotEmpty()!!) {
                        // Grid children are matched to extra_files by index, which is the same
                        // index the click listeners in init send. A child with no file at its
                        // index is hidden, so 2 files show children 0 and 1 and hide 2 and 3.
                        findViewById<GridLayout>(R.id.extra_images).childrenSequence().forEachIndexed { index, view ->
                            val request: RequestBuilder<Bitmap> = Glide.with(context).asBitmap()
                            val extraImage = catalogPost.extra_files?.getOrNull(index)

                            extraImage?.let {
                                // In SFW mode the hidden-image drawable replaces each extra
                                // thumbnail.
                                val thumbnailUrl = if (sfwMode)
                                    R.drawable.image_hidden else it.thumbnail_string
                                if (cardStyle == "Big Image" && !isCatalog) {
                                    // Four square tiles share the column width minus 28dp of
                                    // margins: a 1080px column at 3x density gives (1080 - 84) / 4
                                    // = 249px for each side.
                                    val width = (columnWidth - context.dip(28)) / 4
                                    view.layoutParams.height = width
                                    view.layoutParams.width = width
                                    request.apply(RequestOptions.centerCropTransform().override(width, width))
                                            .load(thumbnailUrl)
                                            .into(view as ImageView)
                                } else {
                                    // Outside Big Image the tiles are cropped to 48 or 64, and the
                                    // value goes to override as given.
                                    val size = if (cardStyle == "Compact") 48 else 64
                                    request.apply(RequestOptions.centerCropTransform().override(size)).load(thumbnailUrl).into(view as ImageView)
                                }
                                if (view.visibility != View.VISIBLE) {
                                    view.visibility = View.VISIBLE
                                }
                            } ?: run {
                                if (view.visibility != View.GONE) {
                                    view.visibility = View.GONE
                                }
                            }
                        }
                    }

                    // Flag icon
                    val hasFlag = catalogPost.country != "" || catalogPost.troll_country != ""
                    val flagVisibility = if (hasFlag) View.VISIBLE else View.GONE
                    if (flagIcon.visibility != flagVisibility) {
                        flagIcon.visibility = flagVisibility
                    }
                    if (hasFlag) {
                        try {
                            // Returns a normal and a high-resolution flag resource. If the lookup
                            // throws, the stack trace is printed and the flag view stays visible
                            // with whatever image it had before.
                            val (flagRes, hiResFlagRes) = LinkHelper.getFlagResources(
                                    catalogPost.country, catalogPost.troll_country)
                            Glide.with(context).load(flagRes).into(flagIcon)
                            flagIcon.setOnClickListener {
                                // Tapping the flag opens a dialog titled with the country name and
                                // loads the high-resolution flag into the icon view next to the
                                // title.
                                val alertDialog = context.alert(Appcompat) {
                                    title = catalogPost.country_name
                                }.show()
                                val alertTitle = alertDialog.findViewById<DialogTitle>(R.id.alertTitle)
                                val titleParent = alertTitle?.parent as LinearLayout
                                val viewToModify = titleParent.findViewById<AppCompatImageView>(android.R.id.icon)
                                Glide.with(context).load(hiResFlagRes).into(viewToModify)
                                viewToModify.visibility = View.VISIBLE
                                // Copies the top padding into the bottom padding so the title row
                                // is padded evenly once the icon is showing.
                                titleParent.setPadding(titleParent.paddingLeft, titleParent.paddingTop,
                                        titleParent.paddingRight, titleParent.paddingTop)
                            }
                        } catch (err: Exception) {
                            err.printStackTrace()
                        }
                    }
                }

                commentText.text = catalogPost.formattedComment

                if (catalogPost.thumbnail_string != "") {
                    if (imageThumbnail.visibility != View.VISIBLE) {
                        imageThumbnail.visibility = View.VISIBLE
                    }
                    // With hi_res_thumbnail on, the full image is loaded and the small thumbnail
                    // is attached as a quick preview request.
                    val imageUrl = if (hiResThumbnail)
                        catalogPost.image_string else catalogPost.thumbnail_string
                    // Image thumbnail
                    val thumbnailOnly: RequestBuilder<Bitmap>? = if (hiResThumbnail) {
                        Glide.with(context).asBitmap().load(catalogPost.thumbnail_string)
                    } else {
                        null
                    }
                    val request: RequestBuilder<Bitmap> = Glide.with(context).asBitmap()
                    thumbnailOnly?.let {
                        request.thumbnail(it)
                    }
                    // The pair is (height, width) in pixels. Big Image scales the column width
                    // minus 27dp by tn_h/tn_w, so a 919px width with a 250x200 thumbnail gives a
                    // height of 1148 and a width of 0. Compact is 64x64dp. A spoiler, square mode
                    // or catalog mode gives 128x128dp. Taller than 2:1 gives 256x128dp, wider than
                    // 1:2 gives 64x128dp, and anything else has a height of 128dp times tn_h/tn_w,
                    // for example 150/200 gives 96dp.
                    val (height, width) = if (cardStyle == "Big Image" && !isCatalog) {
                        val size = (columnWidth - context.dip(27)) *
                                (catalogPost.tn_h.toDouble() / catalogPost.tn_w)
                        Pair(size.toInt(), 0)
                    } else if (cardStyle == "Compact") {
                        Pair(context.dip(64), context.dip(64))
                    } else if (catalogPost.spoiler_thumbnail != "" || squareThumbnails || catalogMode) {
                        Pair(context.dip(128), context.dip(128))
                    } else if (catalogPost.tn_h > catalogPost.tn_w * 2) {
                        Pair(context.dip(256), context.dip(128))
                    } else if (catalogPost.tn_h * 2 < catalogPost.tn_w) {
                        Pair(context.dip(64), context.dip(128))
                    } else {
                        val size = 128 * (catalogPost.tn_h.toDouble() / catalogPost.tn_w)
                        Pair(context.dip(size.toInt()), 0)
                    }

                    imageThumbnail.layoutParams.height = height

                    // The width is applied only in the fixed-size cases; elsewhere the layout's
                    // own width is kept.
                    if (squareThumbnails || catalogMode || cardStyle == "Compact"
                            || catalogPost.spoiler_thumbnail != "") {
                        imageThumbnail.layoutParams.width = width
                    }
                    // The SFW placeholder comes first, then the spoiler image. A thumbnail within
                    // 2:1 in either direction loads at its natural shape, and the rest are
                    // center-cropped to the computed size.
                    if (sfwMode) {
                        Glide.with(context).load(R.drawable.image_hidden).into(imageThumbnail)
                    } else if (catalogPost.spoiler_thumbnail != "") {
                        Glide.with(context).load(catalogPost.spoiler_thumbnail).into(imageThumbnail)
                    } else if (!squareThumbnails && cardStyle != "Compact"
                            && catalogPost.tn_h <= catalogPost.tn_w * 2
                            && catalogPost.tn_h * 2 >= catalogPost.tn_w) {
                        request.load(imageUrl).into(imageThumbnail)
                    } else {
                        request.apply(RequestOptions.centerCropTransform().override(width, height))
                                .load(imageUrl).into(imageThumbnail)
                    }
                } else {
                    if (imageThumbnail.visibility != View.GONE) {
                        imageThumbnail.visibility = View.GONE
                    }
                }

                // Pinned icon
                val pinnedVisibility = if (catalogPost.sticky == 1) View.VISIBLE else View.GONE
                if (pinnedIcon.visibility != pinnedVisibility) {
                    pinnedIcon.visibility = pinnedVisibility
                }

                // Closed icon
                val closedVisibility = if (catalogPost.closed == 1) View.VISIBLE else View.GONE
                if (closedIcon.visibility != closedVisibility) {
                    closedIcon.visibility = closedVisibility
                }

                // Subject text
                if (catalogPost.subject != "") {
                    subjectText.text = catalogPost.subject
                    if (subjectText.visibility != View.VISIBLE) {
                        subjectText.visibility = View.VISIBLE
                    }
                } else {
                    if (subjectText.visibility != View.GONE) {
                        subjectText.visibility = View.GONE
                    }
                }

                // Catalog cards count the thread's replies, with one-letter labels in catalog mode
                // and singular or plural labels otherwise.
                if (isCatalog) {
                    if (catalogMode) {
                        repliesButton.text = catalogPost.replies.toString() +
                                " " + context.getString(R.string.num_replies_first_letter)
                    } else {
                        repliesButton.text = if (catalogPost.replies == 1) {
                            catalogPost.replies.toString() + " " +
                                    context.getString(R.string.num_replies)
                        } else {
                            catalogPost.replies.toString() + " " +
                                    context.getString(R.string.num_replies_plural)
                        }
                    }
                    // Uses the larger of images and omitted_images: 3 and 5 give 5.
                    val omittedImages = if (catalogPost.images >= catalogPost.omitted_images) {
                        catalogPost.images
                    } else {
                        catalogPost.omitted_images
                    }

                    if (catalogMode) {
                        imagesButton.text = omittedImages.toString() +
                                " " + context.getString(R.string.num_images_first_letter)
                    } else {
                        val imageString = if (omittedImages == 1) R.string.num_images else R.string.num_images_plural
                        imagesButton.text = "$omittedImages ${context.getString(imageString)}"
                    }
                } else {
                    // Thread posts count the replies that point at them, and the button is hidden
                    // when there are none.
                    if (catalogPost.postreplies.isNotEmpty()) {
                        if (repliesButton.visibility != View.VISIBLE) {
                            repliesButton.visibility = View.VISIBLE
                        }
                        repliesButton.text = if (catalogPost.postreplies.size == 1) {
                            catalogPost.postreplies.size.toString() + " " +
                                    context.getString(R.string.num_replies)
                        } else {
                            catalogPost.postreplies.size.toString() + " " +
                                    context.getString(R.string.num_replies_plural)
                        }
                    } else {
                        if (repliesButton.visibility != View.GONE) {
                            repliesButton.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}
