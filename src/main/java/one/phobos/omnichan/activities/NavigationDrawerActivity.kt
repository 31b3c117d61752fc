/*
 * Base activity that runs a navigation drawer: it sends drawer taps to other screens or actions,
 * and shows the cached bookmarks as menu items in the bookmark group. Every method looks up
 * nav_view or drawer_layout by id, so setupNavigation and the others only work once a layout with
 * those views is set. onResume calls syncBookmarkMenu, which compares the menu's bookmark items
 * with the cache and rebuilds them through updateBookmarkMenu only when they differ. Each bookmark
 * menu item uses the bookmark's id as its item id, which is how onNavigationItemSelected finds the
 * tapped post in the cache.
 */
package one.phobos.omnichan.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.text.format.DateUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.johnpersano.supertoasts.library.Style
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import one.phobos.omnichan.R
import one.phobos.omnichan.UrlLauncher
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.models.BookmarkPost

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.itemsSequence
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.selector
import org.jetbrains.anko.startActivity

/**
 * Subclasses get their theme from ThemedActivity and act as their own NavigationView listener, so
 * they need a layout with nav_view, drawer_layout and the bookmark header's action view.
 */
abstract class NavigationDrawerActivity : ThemedActivity(), NavigationView.OnNavigationItemSelectedListener, AnkoLogger {

    fun setupNavigation() {
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // add onclick to clearButton
        val clearView = findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_bookmark).actionView
        val clearButton = clearView.findViewById<ImageView>(R.id.clearBookmarks)
        // The bookmark list is read before the cache is cleared, so the undo closure still holds
        // every bookmark to restore; the menu items are removed by bookmark id so the menu matches
        // the now empty cache.
        clearButton.onClick {
            val bookmarks = getCache(this@NavigationDrawerActivity).getBookmarks()
            bookmarks.forEach({findViewById<NavigationView>(R.id.nav_view).menu.removeItem(it.id)})
            getCache(this@NavigationDrawerActivity).clearBookmarks()

            SuperActivityToast.create(this@NavigationDrawerActivity, Style(), Style.TYPE_BUTTON)
                    .setButtonText("UNDO")
                    .setOnButtonClickListener("undo_clear_bookmarks", null, object : SuperActivityToast.OnButtonClickListener {
                        override fun onClick(view: View?, parcelable: Parcelable?) {
                            // Undo adds each saved bookmark back to the cache and then adds menu
                            // items for them again, since their old items were removed.
                            bookmarks.forEach { getCache(this@NavigationDrawerActivity).addBookmark(it) }
                            updateBookmarkMenu(bookmarks)
                        }
                    })
                    .setText("Bookmarks deleted")
                    .setDuration(Style.DURATION_LONG)
                    .setAnimations(Style.ANIMATIONS_POP).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Bookmarks may have changed elsewhere while this activity was paused; the Deferred result
        // is not awaited, and the sync runs on the main dispatcher.
        syncBookmarkMenu()
    }

    /**
     * Only adds items and never removes any, so callers must first remove the old bookmark items
     * or the menu will show duplicates.
     */
    fun updateBookmarkMenu(bookmarks: List<BookmarkPost>)
    {
        val sfwMode = PreferenceManager.getDefaultSharedPreferences(this@NavigationDrawerActivity)
            .getBoolean("sfw_mode_preference", false)
        val menu = findViewById<NavigationView>(R.id.nav_view).menu
        bookmarks.forEach {
            // The title is empty because the item's content is drawn by the bookmark_item action
            // view; the bookmark id becomes the item id.
            val menuItem = menu.add(R.id.bookmark_list, it.id, 1, "")
            menuItem.setActionView(R.layout.bookmark_item)
            menuItem.icon = null // workaround to not show any icon
            // In SFW mode a placeholder drawable takes the place of the post's photo.
            val imageSource = if (sfwMode) R.drawable.image_hidden else it.photo
            Glide.with(this@NavigationDrawerActivity)
                .asBitmap()
                .load(imageSource)
                .into(menuItem.actionView.findViewById(R.id.bookmarkThumbnail) as ImageView)
            // Falls back to the comment when the subject is empty.
            val text = when {
                it.subject.isNotEmpty() -> it.subject
                else -> it.comment
            }
            val bookmarkTxtView = menuItem.actionView.findViewById<TextView>(R.id.bookmarkText)
            bookmarkTxtView.text = text

            val threadNumber = menuItem.actionView.findViewById<TextView>(R.id.bookmarkThread)
            // Board and thread are joined with no separator, e.g. board "g" and thread 123 give
            // "g123".
            threadNumber.text = "${it.board}${it.thread}"

            val creationTimeRelative = menuItem.actionView.findViewById<TextView>(R.id.bookmarkTime)
            // The stored time is in seconds, e.g. 1000 becomes 1,000,000 ms.
            creationTimeRelative.text = DateUtils.getRelativeTimeSpanString(it.time * 1000) // seconds to miliseconds

            val imageViewHorizontal = LinearLayout.LayoutParams(
                matchParent,
                matchParent
            )
            menuItem.actionView.layoutParams = imageViewHorizontal
        }
    }

    fun syncBookmarkMenu() : Deferred<Unit> = GlobalScope.async(Dispatchers.Main) {
        val menu = findViewById<NavigationView>(R.id.nav_view).menu
        val bookmarks = getCache(this@NavigationDrawerActivity).getBookmarks()
        // The nav_bookmark header shares the bookmark_list group, so it is filtered out to count
        // only real bookmark items.
        val bookmarksBefore = menu.itemsSequence().filter {it.groupId == R.id.bookmark_list && it.itemId != R.id.nav_bookmark}.toList()
        // A rebuild happens if the counts differ or if any id differs by position, so the same ids
        // in another order also count: menu [5, 7] against cache [7, 5] triggers a rebuild.
        var anyDiffs = bookmarksBefore.size != bookmarks.size
        if (!anyDiffs)
        {
            // Indexing into bookmarks cannot go out of range here because both lists have the same
            // size.
            bookmarksBefore.forEachIndexed { index, menuItem ->  if (menuItem.itemId != bookmarks[index].id) anyDiffs = true }
        }

        if (anyDiffs)
        {
            bookmarksBefore.forEach { menu.removeItem(it.itemId) }
            updateBookmarkMenu(bookmarks)
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START))
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        else
            super.onBackPressed()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.nav_token ->
                startActivity<PassLoginActivity>()
            R.id.nav_settings ->
                startActivity<SettingsActivity>()
            R.id.nav_remove_ads -> {
                // In the selector lambda, the second parameter is the chosen index and hides the
                // outer menu item; index 0 opens the store page, and any other choice opens
                // SimpleActivity.
                selector(getString(R.string.remove_ads), listOf(getString(R.string.buy_pro), getString(R.string.watch_video))) { i, item ->
                    if (item == 0) {
                        val uri = Uri.parse("http://play.google.com/store/apps/details?id=com.example.imageboard.pro")
                        UrlLauncher.launch(this, uri)
                    } else {
                        startActivity<SimpleActivity>()
                    }
                }
            }
            R.id.nav_send -> {
                // compose email
                val emailIntent = Intent(Intent.ACTION_SENDTO) // <- notice SENDTO is using the Data instead of the type
                val uri = Uri.parse("mailto:feedback@app.example")
                emailIntent.data = uri
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Omnichan Feedback")
                emailIntent.putExtra(Intent.EXTRA_TEXT, "")

                // startActivity throws when no installed app can handle the intent; the alert then
                // offers to copy the support address to the clipboard.
                try {
                    startActivity(emailIntent)
                } catch (ex: Exception) {
                    alert("I couldn't find an app on your device that can send emails." +
                        "You can email me at support@app.example. " +
                        "Want me to copy that email to your clipboard?") {
                        positiveButton(android.R.string.ok) {
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("omnichanemail", "support@app.example")
                            clipboard.setPrimaryClip(clip)
                        }
                        negativeButton(android.R.string.no) { }
                    }.show()
                }
            }
            R.id.nav_about -> {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@NavigationDrawerActivity)
                val chosenTheme = sharedPref.getString("theme_choice", "Default")
                // Any theme name not in this list maps to 0, which is passed to the about screen
                // as it is.
                val themeId : Int = when(chosenTheme) {
                    "Default" -> R.style.About_Default
                    "AMOLED" -> R.style.About_AMOLED
                    "Photon" -> R.style.About_Photon
                    "Yotsuba" -> R.style.About_Yotsuba
                    "YotsubaB" -> R.style.About_YotsubaB
                    "Tomorrow" -> R.style.About_Tomorrow
                    else -> 0
                }
                LibsBuilder().withActivityTheme(themeId)
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withActivityTitle("About")
                        .start(this)
            }
            R.id.nav_bookmark -> {
                startActivity<BookmarkActivity>()
            }
            else -> {
                // Any id not matched above is treated as a bookmark id; if no bookmark has that
                // id, nothing opens, but the drawer still closes.
                val bookmarkedPost = getCache(this@NavigationDrawerActivity).getBookmarkById(item.itemId)
                if (bookmarkedPost != null) {

                    startActivity<ThreadActivity>("board" to bookmarkedPost.board, "chan" to bookmarkedPost.chan, "thread" to bookmarkedPost.thread)
                    // If this is already a ThreadActivity, it finishes so the new thread takes its
                    // place instead of piling up on the back stack.
                    if (this is ThreadActivity) this.finish()
                }
            }
        }

        // Every branch ends here: the drawer closes and returning true marks the item as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        return true
    }
}
