/*
 * Shows a board's catalog of thread opening posts in the list that RecyclerActivity manages.
 * getPosts fetches the catalog, drops hidden threads and posts matched by the cached regex
 * filters, then sorts by the "catalog_order" preference. The search view narrows the loaded
 * catalogPosts as the user types, refilling the adapter on each change. The floating button opens
 * PostActivity with request code 1, and onActivityResult either opens the new thread or reloads.
 * Menu items flip the "catalog_mode" preference and restart the activity with its own intent.
 */
package one.phobos.omnichan.activities

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.MenuItemCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import one.phobos.omnichan.R
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.models.Post
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.info
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class CatalogActivity : RecyclerActivity(), SearchView.OnQueryTextListener, AnkoLogger {
    override val swipeEnabled get() = true
    override fun isCatalog() = true
    /**
     * These comparators drive the sorting in getPosts. This one puts the oldest first, so times 5,
     * 3, 9 become 3, 5, 9. The others pass o2 before o1 to sort in descending order.
     */
    class TimeAscendingComparator : Comparator<Post> {
        override fun compare(o1: Post, o2: Post) = compareValues(o1.time, o2.time)
    }

    class LastModifiedComparator : Comparator<Post> {
        override fun compare(o1: Post, o2: Post) = compareValues(o2.last_modified, o1.last_modified)
    }

    class TimeDescendingComparator : Comparator<Post> {
        override fun compare(o1: Post, o2: Post) = compareValues(o2.time, o1.time)
    }

    class ReplyCountComparator : Comparator<Post> {
        override fun compare(o1: Post, o2: Post) = compareValues(o2.replies, o1.replies)
    }

    class ImageCountComparator : Comparator<Post> {
        /**
         * Each post is ranked by the larger of images and omitted_images, highest first, so a post
         * with images 2 and omitted_images 10 counts as 10.
         */
        override fun compare(o1: Post, o2: Post) = compareValues(maxOf(o2.images, o2.omitted_images), maxOf(o1.images, o1.omitted_images))
    }

    /**
     * Set in onCreateOptionsMenu and read in onBackPressed, so a back press before the menu is
     * built throws.
     */
    lateinit var searchView: SearchView

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the one the floating button passes when it opens PostActivity.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // PostActivity returns the new thread number under "threadReply". An empty string
                // means there is no thread to open, so the catalog is reloaded instead.
                val threadNum = data?.getStringExtra("threadReply")
                if (threadNum != "") {
                    startActivity<ThreadActivity>("board" to boardName, "chan" to chan.title, "thread" to threadNum!!, "isNewThread" to true)
                } else {
                    reloadPosts()
                }
            }
        }
    }

    override fun onQueryTextSubmit(query: String?) = false

    // Filters the loaded posts by subject or comment text
    override fun onQueryTextChange(newText: String?): Boolean {
        // Until the first load finishes there is nothing to filter, so the change is consumed with
        // no effect.
        if (catalogPosts == null) {
            return true
        }
        if (newText.isNullOrEmpty()) {
            adapter.clearPosts()
            adapter.addPosts(catalogPosts!!)
        } else {
            val posts = catalogPosts?.filter {
                // The match ignores case, so "cat" matches the subject "Cats". It searches
                // formattedComment, while matchesFilters checks the raw comment.
                it.subject.contains(newText!!, true) || it.formattedComment.contains(newText, true)
            } as ArrayList<Post>
            adapter.clearPosts()
            adapter.addPosts(posts)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "${boardName} - ${boardTitle}"
        // An empty title starts a background fetch, which later rewrites the action bar title.
        if (boardTitle == "") {
            loadCatalogTitle()
        }
        (findViewById(R.id.fab) as FloatingActionButton).setOnClickListener {
            startActivityForResult<PostActivity>(1, "replyMode" to PostActivity.NEW_THREAD_MODE, "thread" to "index", "board" to boardName, "chan" to chan.title)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, IntentFilter("gallery-swipe-event-catalog"))
    }

    private val trackingId = "YOUR_TRACKING_ID"
    private val adLayoutId = one.phobos.omnichan.pro.R.layout.my_ad_layout


    fun loadCatalogTitle() {
        GlobalScope.launch(Dispatchers.Main) {
            // bg runs the network call off the main thread, and the coroutine resumes on Main to
            // update the UI. Slashes are removed, so "/g/" is sent as "g". A null result becomes
            // an empty title.
            boardTitle = (bg { chanAPI.fetchBoardTitle(boardName.replace("/", "")) }.await() ?: "")
            supportActionBar?.title = "${boardName} - ${boardTitle}"

        }
    }

    // Ids of the menu items that switch between catalog and board mode
    private val enableCatalogId = 3476347
    private val disableCatalogId = 3476348
    /**
     * Either mode item saves the new value, then finishes and restarts with the same intent so the
     * screen is rebuilt under that mode. Any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        info("Option clicked!!!")
        when (item?.itemId) {
            enableCatalogId -> {
                info("About to enable catalog mode")
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
                sharedPrefs.edit().putBoolean("catalog_mode", true).apply()
                finish()
                startActivity(intent)
            }

            disableCatalogId -> {
                info("About to disable catalog mode")
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
                sharedPrefs.edit().putBoolean("catalog_mode", false).apply()
                finish()
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        searchView = MenuItemCompat.getActionView(menu?.findItem(R.id.searchButton)) as SearchView
        searchView.setOnQueryTextListener(this)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The saved order selects which sort item is checked. An unknown value leaves sort_default
        // checked.
        val catalogOrderValue = sharedPrefs.getString("catalog_order", "bump_order")

        var itemId = R.id.sort_default

        when (catalogOrderValue) {
            "bump_order" -> itemId = R.id.sort_default
            "last_reply" -> itemId = R.id.sort_last_reply
            "newest" -> itemId = R.id.sort_newest
            "oldest" -> itemId = R.id.sort_oldest
            "reply_count" -> itemId = R.id.sort_num_reply
            "image_count" -> itemId = R.id.sort_num_image
        }

        menu?.findItem(itemId)?.isChecked = true

        // Only one of the two mode items is added, and it offers the mode opposite to the current
        // one.
        if (sharedPrefs.getBoolean("catalog_mode", false)) {
            menu?.add(0, disableCatalogId, 0, "Board mode")
        } else {
            menu?.add(0, enableCatalogId, 0, "Catalog mode")
        }


        return true
    }

    override fun onBackPressed() {
        // Back first collapses an expanded search. When the start drawer is open, the default
        // handling runs instead.
        if (!searchView.isIconified && !(findViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(Gravity.START)) {
            searchView.isIconified = true
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Returns true when any regex matches anywhere in the subject or raw comment. An empty filter
     * list gives false.
     */
    fun matchesFilters(post: Post, filters: List<Regex>): Boolean {
        return filters.any {
            it.containsMatchIn(post.subject) || it.containsMatchIn(post.comment)
        }
    }


    /**
     * Drops every post that any cached filter matches. With no filters, the input list is returned
     * unchanged.
     */
    fun filterPosts(posts: List<Post>): List<Post> {
        val filters = getCache(this).getFilters().map {
            it.filterRegex
        }

        if (filters.size > 0) {
            return posts.filterNot {
                matchesFilters(it, filters)
            }
        }


        return posts
    }


    /**
     * Threads hidden for this chan and board are removed by post number first. The remaining posts
     * then go through the regex filters and finally the chosen sort.
     */
    override fun getPosts(): ArrayList<Post> {
        val archivedPosts = getCache(this).getHiddenThreads(chan.title, boardName)
        val posts = filterPosts(chanAPI.fetchCatalog(boardName, this)
                .filterNot {
                    archivedPosts.contains(it.no)
                }
        )
        if (posts.isEmpty()) {
            return arrayListOf()
        }
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // "bump_order" and any unrecognised value keep the fetched order. sortedWith is stable, so
        // posts with equal keys also keep their fetched order.
        when (sharedPrefs.getString("catalog_order", "bump_order")) {
            "bump_order" -> return ArrayList(posts)
            "last_reply" -> return ArrayList(posts.sortedWith(LastModifiedComparator()))
            "newest" -> return ArrayList(posts.sortedWith(TimeDescendingComparator()))
            "oldest" -> return ArrayList(posts.sortedWith(TimeAscendingComparator()))
            "reply_count" -> return ArrayList(posts.sortedWith(ReplyCountComparator()))
            "image_count" -> return ArrayList(posts.sortedWith(ImageCountComparator()))
        }
        return ArrayList(posts)
    }

}
