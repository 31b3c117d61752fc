/*
 * Shows one thread's posts in a list and keeps it current with a countdown that refetches in the
 * background, waiting longer each time nothing new arrives. refreshThread calls fetchPosts off the
 * UI thread and applies a changed list through updatePosts on the UI thread. It then either stops
 * refreshing or calls restartRefreshTimer, which builds a new CountDownTimer whose finish calls
 * refreshThread again. startRefreshTimer starts a countdown only when autoRefresh is on, the
 * thread is not closed and the screen is not paused. Search filters the loaded posts, and replies
 * open PostActivity with request code 1.
 */
package one.phobos.omnichan.activities

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v4.view.MenuItemCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.widget.TextView

import one.phobos.omnichan.R
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.event.TextHolder
import one.phobos.omnichan.models.Post

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startActivityForResult

class ThreadActivity : RecyclerActivity(), SearchView.OnQueryTextListener, AnkoLogger {

    lateinit var searchView: SearchView
    /**
     * Once fetchPosts sets this, nothing in this class clears it, so startRefreshTimer never
     * starts the countdown again.
     */
    private var threadClosed = false
    /**
     * Read from the "auto_refresh_enabled" preference in onCreate, and turned off by refreshThread
     * when the first post is closed.
     */
    var autoRefresh = true
    /**
     * Index into refreshIntervals, kept between 0 and the last index by restartRefreshTimer.
     */
    private var intervalIndex = 0
    /** Set while the screen is paused, so a refresh that ends then starts no countdown. */
    private var paused = false
    // Seconds between refreshes, stepped up while the thread does not grow
    private val refreshIntervals = arrayOf(10, 15, 20, 30, 60, 90, 120, 180, 240, 300)
    private val layoutId: Int = one.phobos.omnichan.pro.R.layout.ad_banner_native_layout
    private val trackingId: String = "YOUR_TRACKING_ID"

    override fun isCatalog(): Boolean {
        return false
    }

    @Subscribe
    fun onQuoteReplyEvent(event: TextHolder) {
        // Request code 1 is the one onActivityResult checks, so the reply result comes back
        // through onThreadReply.
        startActivityForResult<PostActivity>(1,
            "replyMode" to PostActivity.REPLY_MODE,
            "text" to event.text,
            "thread" to threadID,
            "board" to boardName,
            "chan" to chan.title)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A result without the "threadReply" extra is passed on as an empty string.
            val text = intent?.getStringExtra("threadReply") ?: ""
            onThreadReply(text)
        }
    }

    /**
     * Starts at 10 s, the same as refreshIntervals[0]; restartRefreshTimer replaces this object
     * each cycle. onTick shows whole seconds by integer division, so 9500 ms left shows 9.
     */
    var refreshTimer: CountDownTimer = object : CountDownTimer(10000, 1000) {
        override fun onFinish() {
            findViewById<TextView>(R.id.footerCountdown)?.text = getString(R.string.updating_thread)
            refreshThread()
        }

        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.footerCountdown)?.text = getString(R.string.updating_in) + " " + millisUntilFinished / 1000
        }
    }


    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // bookmarked is set by onCreateOptionsMenu from the cache, so the filled star is also
        // applied here.
        if (bookmarked && menu != null) {
            menu.findItem(R.id.starButton)?.setIcon(R.drawable.ic_star_fill)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(one.phobos.omnichan.pro.R.menu.reload_bookmark_menu, menu)
        val cache = getCache(this)
        if (cache.isBookmarked(chan.title, boardName, threadID)) {
            menu?.findItem(R.id.starButton)?.setIcon(R.drawable.ic_star_fill)
            bookmarked = true
        }

        // onBackPressed reads searchView, so it relies on this assignment having run.
        searchView = MenuItemCompat.getActionView(menu?.findItem(R.id.searchButton)) as SearchView
        searchView.setOnQueryTextListener(this)
        return true
    }

    override fun onQueryTextChange(s: String?): Boolean {
        // With no posts loaded there is nothing to filter, and the query is treated as handled.
        val posts = catalogPosts ?: return true

        if (s.isNullOrEmpty()) {
            adapter.clearPosts()
            adapter.addPosts(posts)
            return true
        }

        // Matches ignore case on the subject or the formatted comment, so "CAT" finds a post whose
        // comment says "cat".
        val filteredPosts =
            posts.filter { it.subject.contains(s!!, ignoreCase = true) || it.formattedComment.contains(s, ignoreCase = true) }

        adapter.clearPosts()
        adapter.addPosts(ArrayList(filteredPosts))
        return true
    }

    override fun onQueryTextSubmit(s: String?): Boolean {
        // Returning false leaves submit handling to SearchView itself.
        return false
    }

    override fun onBackPressed() {
        // Back closes an open search first. When search is already collapsed or the drawer is
        // open, the default back action runs.
        if (searchView.isIconified || find<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            super.onBackPressed()
        } else {
            searchView.setIconified(true)
        }
    }

    // Resets to the shortest interval, or steps to the next longer one
    fun restartRefreshTimer(reset: Boolean) {
        // At index 3 (30 s) with no reset, the index moves to 4 (60 s). At index 9 (300 s) it
        // stays at 9. A reset always returns it to 0 (10 s).
        val index = if (reset) {
            intervalIndex = 0
            intervalIndex
        } else {
            if (intervalIndex < refreshIntervals.size - 1) {
                intervalIndex += 1
                intervalIndex
            } else {
                intervalIndex
            }
        }

        val interval: Int = refreshIntervals[index]

        // The old countdown is cancelled before it is replaced, so two countdowns never trigger
        // refreshes at the same time.
        refreshTimer.cancel()
        // The timer is built and started on the UI thread because refreshThread calls this method
        // from its background block.
        runOnUiThread {
            refreshTimer = object : CountDownTimer((interval * 1000).toLong(), 1000) {
                override fun onFinish() {
                    findViewById<TextView>(R.id.footerCountdown)?.text = getString(R.string.updating_thread)
                    refreshThread()
                }

                override fun onTick(millisUntilFinished: Long) {
                    findViewById<TextView>(
                        R.id.footerCountdown
                    )?.text = getString(R.string.updating_in) + " " + millisUntilFinished / 1000
                }
            }
            // If startRefreshTimer declines to start, the new timer stays idle until onResume
            // calls startRefreshTimer again.
            startRefreshTimer()
        }
    }

    fun startRefreshTimer() {
        if (autoRefresh && !threadClosed && !paused) {
            refreshTimer.start()
        }
    }

    fun fetchPosts(): ArrayList<Post> {
        // The fetch runs on the caller's thread. refreshThread calls it inside doAsync, and
        // getPosts calls it directly.
        val posts = chanAPI.fetchThread(boardName, threadID, this)
        // An empty result returns early, leaving threadClosed and the timer untouched.
        if (posts.isEmpty()) {
            return ArrayList()
        }

        // A closed first post marks the whole thread closed and stops the pending countdown.
        if (threadClosed || posts.first().closed == 1) {
            threadClosed = true
            refreshTimer.cancel()
        }

        return posts as ArrayList<Post>
    }

    override fun getPosts(): ArrayList<Post> {
        // A full load always restarts the countdown at the shortest interval.
        restartRefreshTimer(true)
        return fetchPosts()
    }

    override fun onPause() {
        // paused is set before cancelling, so a refresh that finishes while the screen is paused
        // cannot start a new countdown.
        paused = true
        refreshTimer.cancel()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        paused = false
        startRefreshTimer()
    }

    fun updatePosts(posts: ArrayList<Post>) {
        val oldPosts = adapter.catalogPosts
        val oldIds = oldPosts.map { it.no }
        val allIds = posts.map { it.no }
        val oldPhotoInfos = adapter.photoInfos
        // True when any old post number is missing from the new list. For example, old [1,2,3] and
        // new [1,3,4] gives true because 2 is gone.
        val possibleReorder = oldIds.subtract(allIds).isNotEmpty()
        // Old 3 posts and new 5 posts gives 2, which is inserted starting at position 3.
        val difference = allIds.size - oldIds.size
        adapter.catalogPosts.clear()
        adapter.addPosts(posts, true)

        // Only notify post adapter of the inserted range if no existing post went missing
        if (!possibleReorder) {
            // The subtraction leaves only the photos added by the new posts, and only those are
            // added to the cache.
            val photoInfo = adapter.photoInfos - oldPhotoInfos
            adapter.notifyItemRangeInserted(oldIds.size, difference)
            getCache(this).addPhotos(photoInfo)
        } else {
            adapter.notifyDataSetChanged()
            getCache(this).replacePhotos(adapter.photoInfos)
        }
    }

    fun refreshThread() {
        // The size is taken before the fetch, so it describes the list that was on screen when the
        // refresh began.
        val originalSize: Int = catalogPosts?.size ?: 0
        doAsync {
            val posts = fetchPosts()
            runOnUiThread {
                // An empty list means the fetch failed or gave nothing, so the shown posts stay.
                if (posts.isNotEmpty() && originalSize != posts.size) {
                    updatePosts(posts)
                    onPostsUpdated(posts)
                }
            }
            // This check runs on the background thread, right after the UI update has been posted.
            if (posts.firstOrNull()?.closed == 1) {
                autoRefresh = false
                refreshTimer.cancel()
            } else {
                // Growth resets the wait: 50 posts to 52 goes back to 10 s. An unchanged or
                // smaller list steps to the next longer interval.
                val finalReset = posts.size > originalSize
                restartRefreshTimer(finalReset)
            }
        }
    }

    fun isThreadClosed(): Boolean {
        return threadClosed
    }

    override fun onStop() {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val rememberSpot = sharedPref.getBoolean("remember_spot_preference", true)
        if (rememberSpot) {
            val recyclerView = find<RecyclerView>(R.id.catalog)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // This returns -1 when no row is fully visible, and that case is saved as position 0.
            val index = layoutManager.findFirstCompletelyVisibleItemPosition()
            getCache(this).saveThreadPosition(chan.title, boardName, threadID, if (index > -1) index else 0)
        }
        super.onStop()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        supportActionBar?.title = "${boardName}${threadID}/"
        find<FloatingActionButton>(R.id.fab).setOnClickListener {
            // For a closed thread, an alert is shown instead of opening the reply screen.
            if (!isThreadClosed()) {
                startActivityForResult<PostActivity>(1,
                    "replyMode" to PostActivity.REPLY_MODE,
                    "thread" to threadID,
                    "board" to boardName,
                    "chan" to chan.title)
            } else {
                alert {
                    val text = getString(R.string.thread_closed_alert)
                    message = text
                    negativeButton(android.R.string.ok) { }
                }.show()
            }
        }
        // Listens for local "gallery-swipe-event-thread" broadcasts and passes them to
        // refreshReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, IntentFilter("gallery-swipe-event-thread"))
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // If the preference was never set, auto-refresh defaults to on.
        autoRefresh = sharedPref.getBoolean("auto_refresh_enabled", true)
    }
}
