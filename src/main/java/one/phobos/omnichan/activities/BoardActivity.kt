/*
 * Shows one board's catalog or one thread in a list, and routes user actions from that list to
 * navigation, bookmarks, reply popups and post menus. onCreate takes the site, board, thread and
 * post either from Intent extras or from a parsed URL, then builds a PostRecyclerAdapter and
 * starts a load. Subclasses supply the posts and the mapping between post indexes and RecyclerView
 * positions. Posts reach the screen through loadPosts, loadPostAsync or reloadPosts, which all end
 * in showCatalogPosts or a thread refresh task. Clicks, errors, deletes and bookmark changes
 * arrive as EventBus events, which are received only between onPostResume and onPause.
 */
package one.phobos.omnichan.activities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.r0adkll.slidr.Slidr
import com.github.johnpersano.supertoasts.library.Style
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crash.FirebaseCrash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import one.phobos.omnichan.ImageActionHandler
import one.phobos.omnichan.LinkHelper
import one.phobos.omnichan.R
import one.phobos.omnichan.UrlLauncher
import one.phobos.omnichan.adapter.PostAdapter
import one.phobos.omnichan.adapter.PostRecyclerAdapter
import one.phobos.omnichan.api.ChanApiFactory
import one.phobos.omnichan.api.ChanClient
import one.phobos.omnichan.api.Site
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.event.BookmarkAction
import one.phobos.omnichan.event.ErrorResult
import one.phobos.omnichan.event.NetworkError
import one.phobos.omnichan.event.PostAddress
import one.phobos.omnichan.event.PostClickAction
import one.phobos.omnichan.event.PostNumber
import one.phobos.omnichan.event.TextHolder
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.views.CustomSwipe

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.listView
import org.jetbrains.anko.noButton
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onItemClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.dip
import org.jetbrains.anko.verbose
import org.jetbrains.anko.yesButton

/**
 * Subclasses decide whether the screen is a catalog or a thread through isCatalog. Most behaviour
 * branches on that: layout manager, title, menu items and what a click opens.
 */
abstract class BoardActivity : NavigationDrawerActivity(), AnkoLogger {

    lateinit var chan: Site
    lateinit var chanAPI: ChanClient
    lateinit var boardName: String
    lateinit var boardTitle: String
    lateinit var threadID: String
    lateinit var adapter: PostRecyclerAdapter
    /**
     * Not null only while the reply popup is open. refreshReceiver and newReplyPopup both check it
     * to choose between the main list and the popup list.
     */
    var dialog: DialogInterface? = null
        private set
    /**
     * The popup's list, captured from inside the dialog builder. newReplyPopup reuses it to swap
     * in a new adapter instead of opening a second dialog.
     */
    var listView: ListView? = null
    var isNewThread: Boolean = false
    private var analytics: FirebaseAnalytics? = null
    /**
     * The posts last shown, kept for lookups by post number in reply popups and popup clicks.
     * Stays null until the first load finishes.
     */
    var catalogPosts: ArrayList<Post>? = null
    var bookmarked: Boolean = false
    private var postID: String = ""
    /**
     * Post numbers that get a Delete entry in the post menu. It starts empty, so no Delete entry
     * appears until it is filled.
     */
    var postIds: List<String> = emptyList()
    private var ready: Boolean = true

    /**
     * Ids for menu items added in code to the post popup menu. The click listener matches on these
     * same values, so they must stay distinct from the ids in the inflated menus.
     */
    val deleteMenuId = 37373
    val copyMenuId = 69669
    val shareMenuId = 787878
    val hideMenuId = 898989

    /**
     * Wraps the shared PostRecyclerAdapter in the adapter that the RecyclerView actually displays.
     */
    abstract fun createAdapter(adapter: PostRecyclerAdapter): RecyclerView.Adapter<RecyclerView.ViewHolder>

    /**
     * Maps a post index to a RecyclerView position. toAdapterPosition must be its inverse, because
     * every scroll goes through this one and every click lookup goes through the other.
     */
    abstract fun toRecyclerPosition(n: Int): Int

    abstract fun toAdapterPosition(n: Int): Int

    abstract fun isCatalog(): Boolean

    /**
     * Runs on Dispatchers.Default in loadPosts and loadPostAsync, so it may block but must not
     * touch views.
     */
    abstract fun getPosts(): ArrayList<Post>

    /**
     * When true, onCreate attaches Slidr's swipe gesture to the content container.
     */
    open val swipeEnabled = false

    /**
     * Runs ScrollToPostTask for the given post number on the main thread. Callers get a Deferred
     * and may ignore it.
     */
    fun onThreadReply(postNo: String) = GlobalScope.async(Dispatchers.Main) { ScrollToPostTask(this@BoardActivity, postNo)() }

    /**
     * By default this only stores the list, so lookups in reply popups see the new posts.
     * Subclasses may override it to do more.
     */
    open fun onPostsUpdated(posts: ArrayList<Post>) {
        catalogPosts = posts
    }

    /**
     * Scrolls to the post index carried in the broadcast's "position" extra, which defaults to 0
     * when missing.
     */
    val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            verbose(intent.getIntExtra("position", 0))
            val position = intent.getIntExtra("position", 0)
            val recyclerPosition = toRecyclerPosition(position)
            // With no popup open, the main list is scrolled after converting the index with
            // toRecyclerPosition. With a popup open, the raw index is used on the popup list.
            if (dialog == null) {
                findViewById<RecyclerView>(R.id.catalog).smoothScrollToPosition(recyclerPosition)
            } else {
                listView?.smoothScrollToPosition(position)
            }
        }
    }

    /**
     * The capture group is the first path segment after the host. For example, ".../g/thread/123"
     * gives "g", which onCreate later wraps as "/g/".
     */
    private val boardPattern4chan = Regex("4chan\\.org/([a-zA-Z0-9]+)/?")
    private val boardPattern8chan = Regex("8ch\\.net/([a-zA-Z0-9]+)/?")
    /**
     * The last capture group is the thread number. There are two patterns because thread URLs may
     * use either "thread" or "res" as the path segment.
     */
    private val threadPattern4chan = Regex("4chan\\.org/([a-zA-Z0-9]+)/thread/([0-9]+)")
    private val threadPattern4chanRes = Regex("4chan\\.org/([a-zA-Z0-9]+)/res/([0-9]+)")

    /**
     * A stack of open reply popups. Each entry holds the post, whether it lists the posts it
     * replies to or the posts replying to it, and the post number the popup was opened from. The
     * Previous button pops this stack.
     */
    val replyChain: MutableList<Triple<Post, Boolean, String>> = ArrayList()

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(one.phobos.omnichan.pro.R.menu.reload_menu, menu)
        return true
    }

    /**
     * Hides any old error and replaces the cache's photo list with this adapter's, so the list
     * matches the screen now in front.
     */
    override fun onResume() {
        findViewById<TextView>(R.id.errorMessage).visibility = View.GONE
        getCache(this).replacePhotos(adapter.photoInfos)
        super.onResume()
    }

    /**
     * Clears the list, shows the spinner and reloads. For a thread, the first visible position is
     * passed on so the reload returns to the same spot. A catalog always goes back to position 0.
     */
    fun reloadPosts() {
        var index = 0
        if (!isCatalog()) {
            val layoutManager = findViewById<RecyclerView>(R.id.catalog).layoutManager as LinearLayoutManager
            index = layoutManager.findFirstVisibleItemPosition()
        }

        adapter.clearPosts()
        findViewById<TextView>(R.id.errorMessage).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

        loadPosts(false, index)
    }

    /**
     * Asks once whether to auto-bookmark. After that it bookmarks the current thread only when the
     * saved preference is on. Both branches check isBookmarked first, so a thread is never pinned
     * twice.
     */
    fun bookmarkPost(post: Post) {
        val hasAsked = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("auto_bookmark_user_asked", false)
        val autoBookmark = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("auto_bookmark", false)

        if (!hasAsked) {
            // The "asked" flag is saved before the dialog shows. The question is therefore never
            // repeated, even if the dialog is dismissed without an answer.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("auto_bookmark_user_asked", true).apply()
            alert {
                title = "Enable auto-bookmark?"
                message = "Want to automatically bookmark threads you start/reply to? You can change this any time in preferences."
                yesButton {
                    PreferenceManager.getDefaultSharedPreferences(this@BoardActivity).edit()
                            .putBoolean("auto_bookmark", true).apply()
                    // The "yes" answer also bookmarks the current thread right away, not only
                    // future ones.
                    if (!getCache(this@BoardActivity).isBookmarked(chan.title, boardName, threadID)) {
                        getCache(this@BoardActivity).pinThread(chan, boardName, threadID, post, this@BoardActivity)
                        bookmarked = true
                        invalidateOptionsMenu()
                    }
                }
                noButton {
                    PreferenceManager.getDefaultSharedPreferences(this@BoardActivity).edit()
                            .putBoolean("auto_bookmark", false).apply()
                }
            }.show()
        } else if (autoBookmark) {
            if (!getCache(this).isBookmarked(chan.title, boardName, threadID)) {
                getCache(this).pinThread(chan, boardName, threadID, post, this)
                bookmarked = true
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Loads the posts off the main thread, shows them, and scrolls to the post whose number
     * matches postID. The Deferred result is true when that post was found and false when it was
     * absent and no scroll happened.
     */
    fun loadPostAsync(postID: String) = GlobalScope.async(Dispatchers.Main) {
        val posts = async(Dispatchers.Default) { getPosts() }.await()
        showCatalogPosts(posts, false)
        // indexOfFirst returns -1 when no post matches, and the check below skips the scroll in
        // that case.
        val index = posts.indexOfFirst { it.no == postID }
        if (index >= 0)
            findViewById<RecyclerView>(R.id.catalog).scrollToPosition(toRecyclerPosition(index))
        index >= 0
    }

    /**
     * Returns true for every handled item. Only items outside the sort group that match no case
     * are passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.reloadButton -> reloadPosts()
            R.id.starButton -> {
                // Bookmarking needs a loaded post for the pinned entry. Before the first load
                // finishes, only a toast is shown.
                if (!bookmarked) {
                    val post = adapter.catalogPosts.firstOrNull()
                    if (post != null) {
                        item.setIcon(R.drawable.ic_star_fill)
                        getCache(this).pinThread(chan, boardName, threadID, post, this)
                        bookmarked = true
                    } else {
                        Toast.makeText(this, R.string.wait_before_bookmarking, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    item.setIcon(R.drawable.ic_star_border)
                    getCache(this).removeBookmarks(chan, boardName, threadID)
                    bookmarked = false
                }
            }
            R.id.threadTopButton -> findViewById<RecyclerView>(R.id.catalog).scrollToPosition(0)
            // The last position comes from the displayed adapter's itemCount. It may differ from
            // the post count, because createAdapter can add rows of its own.
            R.id.threadBottomButton -> findViewById<RecyclerView>(R.id.catalog).scrollToPosition(findViewById<RecyclerView>(R.id.catalog).getAdapter().itemCount - 1)
            // The cache's photo list is refreshed first, and DownloadGalleryActivity is then
            // started with no extras.
            R.id.saveAllImages -> {
                val photoInfo = adapter.photoInfos
                getCache(this).replacePhotos(photoInfo)
                startActivity<DownloadGalleryActivity>()
            }
            R.id.shareThread -> {
                // Passing null as the post gives a link to the whole thread.
                val url = chanAPI.getThreadUrl(boardName, threadID, null)
                startActivity(LinkHelper.createShareIntent(url))
            }
            R.id.openThreadBrowser -> {
                val shareUrl = chanAPI.getThreadUrl(boardName, threadID, null)
                UrlLauncher.launch(this, Uri.parse(shareUrl))
                return true
            }
            android.R.id.home -> {
                onBackPressed()
            }
            else -> {
                // Sort items share R.id.sortGroup. Any other unknown item goes to the superclass.
                if (item?.groupId != R.id.sortGroup)
                    return super.onOptionsItemSelected(item)
                // This is the fallback when the item id matches none of the cases below. The
                // chosen key is saved as "catalog_order" before the reload, so the reload picks it
                // up.
                var type = getString(R.string.catalog_sort_bump)
                item.isChecked = true
                when (item.itemId) {
                    R.id.sort_default -> type = getString(R.string.bump_order_key)
                    R.id.sort_last_reply -> type = getString(R.string.last_reply_key)
                    R.id.sort_newest -> type = getString(R.string.newest_key)
                    R.id.sort_num_image -> type = getString(R.string.image_count_key)
                    R.id.sort_num_reply -> type = getString(R.string.reply_count_key)
                    R.id.sort_oldest -> type = getString(R.string.oldest_key)
                }

                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("catalog_order", type)
                        .apply()
                reloadPosts()
            }
        }

        return true
    }

    /**
     * Saves the board so that onCreate can prefer it over the Intent extra after a restart.
     */
    override fun onSaveInstanceState(bundle: Bundle?) {
        bundle?.putString("board", boardName)
        super.onSaveInstanceState(bundle)
    }

    /**
     * Replacing the intent before recreate makes onCreate parse the new intent rather than the old
     * one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        recreate()
    }

    /**
     * The setup order matters: the site, board and thread must be known before analytics, the
     * adapter and the first load use them.
     */
    override fun onCreate(bundle: Bundle?) {
        window.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(bundle)

        analytics = FirebaseAnalytics.getInstance(this)
        // An Intent without a data URI comes from inside the app and carries extras. One with a
        // URI is an opened link.
        if (intent.data == null) {
            chan = Site.lookup.forTitle(intent.getStringExtra("chan"))
            chanAPI = ChanApiFactory.getApi(chan)
            // A saved board from onSaveInstanceState takes precedence over the Intent extra.
            boardName = bundle?.getString("board") ?: intent.getStringExtra("board")
            boardTitle = intent.getStringExtra("title") ?: ""
            threadID = intent.getStringExtra("thread") ?: ""
            postID = intent.getStringExtra("post") ?: ""
            isNewThread = intent.getBooleanExtra("isNewThread", false)
        } else {
            val url = intent.data.toString()
            // A URL containing the first host's domain picks that site's title, and every other
            // URL picks the second title.
            val chanName = if (url.contains("4chan.org")) "4chan" else "8chan"
            chan = Site.lookup.forTitle(chanName)
            chanAPI = ChanApiFactory.getApi(chan)
            // The board is found with the first host's pattern, then the second, and is "" when
            // neither matches.
            boardName = (boardPattern4chan.find(url) ?: boardPattern8chan.find(url))?.groupValues?.lastOrNull() ?: ""
            boardTitle = ""
            if (!chanAPI.matchesBoardUrl(url, boardName)) {
                LinkHelper.openInOtherApps(url, applicationContext)
                finish()
            }
            // Board names are kept with slashes, for example "g" becomes "/g/", to match the
            // format used in extras and subtitles.
            if (boardName != "") boardName = "/$boardName/"
            // When the link names a thread, a ThreadActivity is started for it. This activity
            // still runs the rest of onCreate.
            threadID = (threadPattern4chan.find(url) ?: threadPattern4chanRes.find(url))?.groupValues?.lastOrNull() ?: ""

            if (threadID != "")
                startActivity<ThreadActivity>("board" to boardName, "chan" to chan.title, "thread" to threadID)
        }

        // For example, a site URL followed by "/g/" and "12345" forms the item_id. A catalog has
        // an empty threadID, so only the board is appended.
        val params = Bundle()
        params.putString("item_id", "${chan.url}$boardName$threadID")
        params.putString("item_name", "$boardTitle $threadID")
        params.putString("content_type", if (isCatalog()) "catalog" else "thread")
        analytics?.logEvent("view_item", params)
        FirebaseCrash.log("${chan.title}$boardName$threadID")

        setContentView(one.phobos.omnichan.pro.R.layout.activity_board)
        // The swipe must move faster than 2400 and start within 32 dp of the edge. The dp value is
        // converted to pixels for Slidr.
        val inse = com.r0adkll.slidr.model.SlidrConfig.Builder()
                .velocityThreshold(2400.0f)
                .touchSize(dip(32).toFloat())
                .build()

        if (swipeEnabled) Slidr.replace(findViewById<CoordinatorLayout>(R.id.content_container), inse)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_board))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.catalog).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Downward scrolling of any size calls hide(). Upward scrolling needs more than 20 px
                // before show() is called, so small upward movements leave the button alone.
                if (dy > 0) {
                    findViewById<FloatingActionButton>(R.id.fab).hide()
                } else if (dy < -20) {
                    findViewById<FloatingActionButton>(R.id.fab).show()
                }
            }
        })

        // Square thumbnails are set on PostRecyclerAdapter's companion, so the setting applies to
        // every adapter and not only this one.
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        PostRecyclerAdapter.squareThumbnails = pref.getBoolean("square_thumbnail", false)
        val adsAllowed = !pref.getBoolean("is_ad_free", false)
        val isAltCatalog = pref.getBoolean("catalog_mode", false)

        adapter = PostRecyclerAdapter(isCatalog(), boardName, chan, adsAllowed)

        // The grid catalog sets the column count from a 150 dp cell. For example, 1080 px divided
        // by dip(150) = 450 px at density 3 gives 2 columns.
        if (isAltCatalog && isCatalog()) {
            val width = resources.displayMetrics.widthPixels / dip(150)
            findViewById<RecyclerView>(R.id.catalog).setLayoutManager(GridLayoutManager(this@BoardActivity, width))
        } else {
            findViewById<RecyclerView>(R.id.catalog).setLayoutManager(LinearLayoutManager(this@BoardActivity))
        }

        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        // Pull-to-refresh clears the list and reloads from position 0. Unlike reloadPosts, it does
        // not show the progress bar or keep the thread's scroll spot.
        findViewById<CustomSwipe>(R.id.swipeContainer).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                adapter.clearPosts()
                findViewById<TextView>(R.id.errorMessage).visibility = View.GONE
                loadPosts(false, 0)
            }
        })

        // A target post goes first. Otherwise a thread may reopen at the position saved in the
        // cache ("remember_spot_preference" defaults to true), and a catalog starts at 0.
        if (postID != "") {
            loadPostAsync(postID)
        } else if (!isCatalog()) {
            if (pref.getBoolean("remember_spot_preference", true)) {
                loadPosts(false, getCache(this).getThreadPosition(chan.title, boardName, threadID))
            } else {
                loadPosts(false, 0)
            }
        } else
            loadPosts(false, 0)

        // The loads above are async on Dispatchers.Main, so their bodies run after onCreate
        // returns. By then the adapter is already attached here.
        findViewById<RecyclerView>(R.id.catalog).setAdapter(createAdapter(adapter))
        setupNavigation()
    }

    /**
     * isSmart is not read. For threads the work goes to RefreshPostsTask. For catalogs, newItems
     * is used as the position to scroll to once the posts are shown.
     */
    fun loadPosts(isSmart: Boolean = false, newItems: Int = 0) = GlobalScope.async(Dispatchers.Main) {
        if (!isCatalog()) return@async RefreshPostsTask(this@BoardActivity, newItems)()
        val posts = async(Dispatchers.Default) { getPosts() }.await()
        showCatalogPosts(posts, false)
        findViewById<RecyclerView>(R.id.catalog).scrollToPosition(newItems)
    }

    /**
     * Replaces the whole list each time instead of merging, then saves the posts and their photos
     * for later lookups and the image viewer.
     */
    fun showCatalogPosts(catalogPosts: ArrayList<Post>, autoscroll: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        findViewById<CustomSwipe>(R.id.swipeContainer).isRefreshing = false

        adapter.clearPosts()
        adapter.addPosts(catalogPosts)
        this.catalogPosts = catalogPosts
        getCache(this).replacePhotos(adapter.photoInfos)

        // A thread view takes its title from the first post; a load that gave no posts leaves the
        // titles as they were. The title falls back to the comment HTML when the opening post has
        // no subject, and the subtitle is board plus thread, e.g. "/g/12345".
        if (!isCatalog() && catalogPosts.isNotEmpty()) {
            val firstPost = catalogPosts.first()

            supportActionBar?.title = Html.fromHtml(if (firstPost.subject.isNotEmpty()) firstPost.subject else firstPost.comment)
            supportActionBar?.subtitle = "$boardName$threadID"
        }
    }

    /**
     * Shows the network error both inline and as a toast. The list already shown is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadErrorEvent(event: NetworkError) {
        findViewById<TextView>(R.id.errorMessage).text = event.message
        findViewById<TextView>(R.id.errorMessage).visibility = View.VISIBLE
        Toast.makeText(this@BoardActivity, event.message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Closes out the popup state. dialog must be null afterwards, or the next newReplyPopup would
     * try to reuse a list that is no longer shown.
     */
    fun resetReplyPopup() {
        replyChain.clear()
        listView = null
        dialog = null
    }

    /**
     * Sent when a post number inside a popup is clicked. The main list jumps to that post and
     * highlights it, and the whole popup chain closes.
     */
    @Subscribe
    fun onPopupClickEvent(event: PostNumber) {
        // The result is null before any posts are loaded, and then nothing happens.
        val position = catalogPosts?.indexOfFirst { it.no == event.postNum }

        position?.let {
            val newPosition = toRecyclerPosition(it)
            findViewById<RecyclerView>(R.id.catalog).scrollToPosition(newPosition)
            adapter.highlightPosition = it
            dialog?.dismiss()
            resetReplyPopup()
        }
    }

    /**
     * Collects the posts linked from post: the ones it replies to when isRepliesTo is true,
     * otherwise the ones replying to it. Numbers not found in catalogPosts are skipped. It then
     * pushes this popup on replyChain and shows it, reusing the open dialog if there is one.
     */
    fun newReplyPopup(post: Post, isRepliesTo: Boolean, linkClicked: String = "") {
        val posts = ArrayList<Post>()
        (if (isRepliesTo) post.repliesTo else post.postreplies).forEach { reply ->
            catalogPosts?.firstOrNull { it.no == reply }?.let { posts.add(it) }
        }
        // A replies-to popup records the link that was clicked. A replies popup records the post
        // itself.
        val clickedFrom = if (isRepliesTo) linkClicked else post.no
        replyChain.add(Triple(post, isRepliesTo, clickedFrom))

        val isAdFree = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_ad_free", false)

        if (dialog == null) {
            dialog = alert {
                customView {
                    listView {
                        this.adapter = PostAdapter(posts, !isAdFree, clickedFrom, isRepliesTo)

                        listView = this
                    }
                }

                // Close all and cancelling both clear the whole chain.
                negativeButton(getString(R.string.close_all)) { resetReplyPopup() }
                onCancelled { resetReplyPopup() }
                // The empty handler only creates the neutral button. Its real click listener is
                // set after show().
                neutralPressed(getString(R.string.previous_reply)) { }
            }.show()

            with(dialog as AlertDialog) {
                val layout = findViewById<FrameLayout>(android.R.id.content)
                val pref = PreferenceManager.getDefaultSharedPreferences(this@BoardActivity)
                layout.setBackgroundColor(pref.getInt("background_color", Color.WHITE))

                // Setting the listener on the shown button replaces AlertDialog's default
                // dismiss-on-click, so the dialog stays open while it steps back.
                val button = getButton(AlertDialog.BUTTON_NEUTRAL)
                button.setOnClickListener {
                    // Remove current showing reply popup
                    if (replyChain.isNotEmpty())
                        replyChain.removeAt(replyChain.size - 1)

                    // The previous entry is popped here because newReplyPopup pushes it again. For
                    // example, with [A, B, C] showing C, the first pop drops C, the second takes
                    // B, and showing B leaves [A, B]. With one entry left, the dialog closes.
                    if (replyChain.size > 0) {
                        val previousPopup = replyChain.removeAt(replyChain.size - 1)
                        newReplyPopup(previousPopup.first, previousPopup.second, previousPopup.third)
                    } else {
                        dialog?.dismiss()
                        resetReplyPopup()
                    }
                }
            }
        } else {
            // The dialog is already open, so only its contents change. A tap on a row in the
            // reused list closes the popup and clears the chain.
            listView?.adapter = PostAdapter(posts, !isAdFree, clickedFrom, isRepliesTo)
            listView?.onItemClick { adapterView, view, i, l -> dialog?.dismiss(); resetReplyPopup() }
        }
    }

    /**
     * Handles every click on a post row. The post comes from the clicked view's list position when
     * there is a view, and otherwise from the event itself.
     */
    @Subscribe
    fun onPostClickEvent(event: PostClickAction) {
        var catalogPost: Post

        // getChildAdapterPosition gives a RecyclerView position, which toAdapterPosition turns
        // back into an index into catalogPosts.
        if (event.view != null)
            catalogPost = adapter.catalogPosts.get(toAdapterPosition(findViewById<RecyclerView>(R.id.catalog).getChildAdapterPosition(event.view!!)))
        else
            catalogPost = event.post!!

        when (event.position) {
            PostClickAction.actionThread -> {
                if (isCatalog())
                    startActivity<ThreadActivity>("board" to boardName, "chan" to chan.title, "thread" to catalogPost.no)
            }
            PostClickAction.actionPhoto -> {
                // With more than 500 photos, the list is left out of the Intent and the viewer
                // gets only the file name.
                if (adapter.photoInfos.size > 500)
                    startActivity<ViewPagerActivity>("filename" to catalogPost.thumbnail_string, "isCatalog" to isCatalog())
                else
                    startActivity<ViewPagerActivity>("photoInfo" to adapter.photoInfos, "filename" to catalogPost.thumbnail_string, "isCatalog" to isCatalog())
            }
            // Same as a photo click, but for the extra file at event.index of the post.
            PostClickAction.actionExtra -> {
                if (adapter.photoInfos.size > 500)
                    startActivity<ViewPagerActivity>("filename" to catalogPost.extra_files!!.get(event.index).thumbnail_string, "isCatalog" to isCatalog())
                else
                    startActivity<ViewPagerActivity>("photoInfo" to adapter.photoInfos, "filename" to catalogPost.extra_files!!.get(event.index).thumbnail_string, "isCatalog" to isCatalog())
            }
            // In a thread, this opens a popup of the posts this one replies to. Catalogs ignore
            // it.
            PostClickAction.actionOpen -> {
                if (!isCatalog())
                    newReplyPopup(catalogPost, true, event.linkClicked)
            }
            PostClickAction.actionReply -> {
                if (!isCatalog())
                    newReplyPopup(catalogPost, false)
                else
                    startActivity<ThreadActivity>("board" to boardName, "chan" to chan.title, "thread" to catalogPost.no)
            }
            PostClickAction.actionImage -> {
                // The menu is anchored to the row's image button. It is built from inflated menus
                // plus items added in code, and its listener returns false only for Hide and for
                // unknown items outside the image group.
                PopupMenu(this, event.view!!.findViewById<ImageButton>(R.id.imageButton)).apply {

                    setOnMenuItemClickListener { item ->
                        when (item?.itemId) {
                            R.id.reply_to_post -> {
                                EventBus.getDefault().post(TextHolder(">>${catalogPost.no}\n"))
                            }
                            R.id.quote_post -> {
                                // Each line gets a leading ">" and the indentation after each
                                // break is dropped. For example, post 123 with "a\n  b" posts
                                // ">>123\n>a\n>b\n".
                                val quoted = catalogPost.formattedComment.split(Regex("\n\\s*")).joinToString(separator = "\n", transform = { ">$it" })
                                EventBus.getDefault().post(TextHolder(">>${catalogPost.no}\n${quoted}\n"))
                            }
                            R.id.report_post -> {
                                UrlLauncher.launch(this@BoardActivity, ChanApiFactory.getApi(chan).getReportUrl(boardName, catalogPost.no))
                            }
                            // Hide takes the post out of both the list and the adapter at the same
                            // index. Undo puts it back at that index and unhides it in the cache.
                            hideMenuId -> {
                                getCache(this@BoardActivity).hideThread(chan.title, boardName, catalogPost.no)
                                val position = toAdapterPosition(findViewById<RecyclerView>(R.id.catalog).getChildAdapterPosition(event.view!!))
                                val removed = adapter.catalogPosts.removeAt(position)
                                adapter.removePostAt(position)
                                SuperActivityToast.create(this@BoardActivity, Style(), Style.TYPE_BUTTON).setButtonText("UNDO")
                                        .setOnButtonClickListener("undo_hide_thread", null, object : SuperActivityToast.OnButtonClickListener {
                                            override fun onClick(view: View, token: Parcelable?) {
                                                adapter.catalogPosts.add(position, removed)
                                                adapter.insertPostAt(position)
                                                getCache(this@BoardActivity).unhideThread(chan.title, boardName, catalogPost.no)
                                            }
                                        }).setText("Thread hidden").setDuration(Style.DURATION_LONG).setAnimations(Style.ANIMATIONS_POP).show()
                                return@setOnMenuItemClickListener false
                            }
                            // The saved password is looked up before confirming. An ErrorResult
                            // event, when one arrives, either reloads or shows its error.
                            deleteMenuId -> {
                                val userPostPass = getCache(this@BoardActivity).getUserPostPassword(chan.title, boardName, threadID, catalogPost.no)
                                alert {
                                    titleResource = R.string.delete_confirmation_title
                                    message = getString(R.string.delete_confirmation_message)

                                    positiveButton(getString(R.string.delete)) {
                                        chanAPI.deletePost(boardName, threadID, catalogPost.no, userPostPass)
                                    }

                                    negativeButton(android.R.string.cancel) { }
                                }.show()
                            }
                            shareMenuId -> {
                                // In a catalog the post is itself a thread's opening post, so its
                                // number serves as the thread id.
                                val url = chanAPI.getThreadUrl(boardName, if (!isCatalog()) threadID else catalogPost.no, catalogPost.no)
                                startActivity(LinkHelper.createShareIntent(url))
                            }
                            copyMenuId -> {
                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.primaryClip = ClipData.newPlainText("simple text", catalogPost.formattedComment.toString())
                                val message = getString(R.string.copied_to_clipboard)
                                Toast.makeText(this@BoardActivity, message, Toast.LENGTH_SHORT).show()
                            }
                            else -> {
                                // Items in the image group act on the full-size image path, not on
                                // the thumbnail.
                                if (item?.groupId == R.id.imageGroup) {
                                    val path = catalogPost.image_string
                                    ImageActionHandler.handleImageAction(this@BoardActivity, item.itemId, path)

                                    return@setOnMenuItemClickListener true
                                }
                                return@setOnMenuItemClickListener false
                            }
                        }

                        return@setOnMenuItemClickListener true
                    }
                    val inflater = menuInflater

                    // Thread menus get the entries from post_menu. The report entries are added in
                    // both modes.
                    if (!isCatalog())
                        inflater.inflate(one.phobos.omnichan.pro.R.menu.post_menu, menu)
                    inflater.inflate(one.phobos.omnichan.pro.R.menu.report_menu, menu)

                    if (isCatalog())
                        getMenu().add(0, hideMenuId, 0, "Hide")

                    // Delete is offered only when postIds contains this post's number.
                    if (postIds.isNotEmpty() && postIds.contains(catalogPost.no)) {
                        getMenu().add(0, deleteMenuId, 0, getString(R.string.delete))
                    }
                    getMenu().add(0, shareMenuId, 0, "Share")
                    getMenu().add(0, copyMenuId, 0, getString(R.string.copy_text))

                    // The reverse image entries appear only for posts with a thumbnail.
                    if (catalogPost.thumbnail_string != "") {
                        inflater.inflate(one.phobos.omnichan.pro.R.menu.reverse_image_menu, menu)
                    }

                    show()
                }
            }
            else ->
                if (isCatalog())
                    // Other actions in a catalog open the thread, and threads ignore them.
                    startActivity<ThreadActivity>("board" to boardName, "chan" to chan.title, "thread" to catalogPost.no)
        }
    }

    /**
     * Opens the linked thread with slashes around the board name. Passing the post number makes
     * the new screen load that post and scroll to it.
     */
    @Subscribe
    fun onThreadLinkClickEvent(event: PostAddress) {
        startActivity<ThreadActivity>("chan" to chan.title, "board" to "/${event.board}/", "thread" to event.thread, "post" to event.post)
    }

    /**
     * This pairs with registering in onPostResume, so the Subscribe handlers only fire while the
     * screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)
    }

    override fun onPostResume() {
        super.onPostResume()
        EventBus.getDefault().register(this)
    }

    /**
     * refreshReceiver is unregistered from the local broadcast manager here, when the activity is
     * destroyed.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
        super.onDestroy()
    }

    /**
     * Only the grid catalog is rebuilt on rotation. The column count again uses 150 dp per cell,
     * for example 1080 px / 3 / 150 = 2.4, which is truncated to 2.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)

        if (isCatalog()) {
            val preference = PreferenceManager.getDefaultSharedPreferences(this)
            val isAltCatalog = preference.getBoolean("catalog_mode", false)

            if (isAltCatalog) {
                val width = resources.displayMetrics.widthPixels.toFloat() / resources.displayMetrics.density / 150
                findViewById<RecyclerView>(R.id.catalog).setLayoutManager(GridLayoutManager(this@BoardActivity, width.toInt()))
            }
        }
    }

    /**
     * A success reloads the list so the change shows up, and a failure shows the returned error
     * text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePostEvent(event: ErrorResult) {
        if (event.success) {
            reloadPosts()
        } else {
            alert {
                message = event.error
            }.show()
        }
    }

    /**
     * Keeps the drawer's bookmark rows in step with bookmark changes. On the first add it also
     * opens the drawer and shows a one-time tutorial.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBookmarkThreadEvent(event: BookmarkAction) {
        val menu = findViewById<NavigationView>(R.id.nav_view).menu
        if (event.type == BookmarkAction.DELETE) {
            // For deletes, event.position is passed as the menu item id to remove.
            menu.removeItem(event.position)
        } else if (event.type == BookmarkAction.ADD) {
            val showTutorial = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_bookmark_tutorial", true)
            val bookmark = event.bookmark

            // Item id is bookmark.id and order is bookmark.position, so removal must be given the
            // id.
            // A row already there for this id (the drawer's UNDO restores it too) is replaced.
            menu.removeItem(bookmark!!.id)
            // The row lives in R.id.bookmark_list with the bookmark's position as its sort order.
            // Its content is a custom action view instead of a title.
            val mItem = menu.add(R.id.bookmark_list, bookmark!!.id, bookmark.position, "")
            mItem.setActionView(one.phobos.omnichan.pro.R.layout.bookmark_item)
            mItem.setIcon(null)
            mItem.setIcon(null)

            Glide.with(this).asBitmap().load(bookmark.photo).into(mItem.actionView.findViewById<ImageView>(R.id.bookmarkThumbnail))
            mItem.actionView.findViewById<TextView>(R.id.bookmarkText).text = if (bookmark.subject.isNotEmpty()) bookmark.subject else bookmark.comment
            mItem.actionView.findViewById<TextView>(R.id.bookmarkThread).text = "${bookmark.board}${bookmark.thread}"
            // bookmark.time is in seconds and the formatter takes milliseconds, so 60 becomes
            // 60000.
            mItem.actionView.findViewById<TextView>(R.id.bookmarkTime).text = android.text.format.DateUtils
                    .getRelativeTimeSpanString(bookmark.time * 1000)
            mItem.actionView.layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)

            // The tutorial flag is cleared before the drawer opens, so the tutorial appears only
            // once.
            if (showTutorial) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_bookmark_tutorial", false).apply()
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
                alert {
                    title = getString(R.string.bookmark_tutorial_title)
                    message = getString(R.string.bookmark_tutorial_message)
                    negativeButton(R.string.got_it) { }
                }.show()
            }
        }
    }
}
