/*
 * Shows bookmarked posts in a RecyclerView whose rows can be reordered by dragging a handle. The
 * adapter keeps the bookmark list and the ItemTouchHelper it was given, and each row's handle
 * starts a drag on that helper. moveItem reorders the list itself, while removeItem only notifies,
 * so the caller must change the list first. A tap on a row posts the bound bookmark on the default
 * EventBus.
 */
package one.phobos.omnichan.adapter

import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import one.phobos.omnichan.event.BookmarkHolder
import one.phobos.omnichan.models.BookmarkPost
import one.phobos.omnichan.pro.R
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import java.util.Collections

/** Adapter for bookmarks */
class BookmarkAdapter(private var bookmarks: ArrayList<BookmarkPost>,
                      private val touchHelper: ItemTouchHelper) : RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>(), AnkoLogger {

    /** The list of bookmarks */
    fun getBookmarks(): ArrayList<BookmarkPost> {
        // This is the list the adapter reads from, not a copy, so any change made through it must
        // be followed by a notify call.
        return bookmarks
    }

    /** Touch helper used to drag items */
    fun getTouchHelper(): ItemTouchHelper {
        return touchHelper
    }

    /** Binds a certain bookmark */
    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
            holder.bindBookmark(bookmarks[position])
        }

    /** Creating a view holder for a bookmark */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): BookmarkViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.bookmark_list_item, parent, false)
            return BookmarkViewHolder(v)
        }

    /** Moving an item */
    fun moveItem(start: Int, target: Int) {
            // Moves one item by swapping it with each neighbour in turn. For example, start 1 and
            // target 3 swap 1 with 2, then 2 with 3, so the item ends at 3 and the old items 2 and
            // 3 shift down to 1 and 2.
            when {
                start < target -> {
                    // forwards moves
                    for (index in start..target - 1) {
                        Collections.swap(bookmarks, index, index + 1)
                    }
                }
                start > target -> {
                    // backwards moves
                    for (index in start downTo target + 1) {
                        Collections.swap(bookmarks, index, index - 1)
                    }
                }
            }
            // This runs even when start equals target, in which case no swap was made.
            notifyItemMoved(start, target)
        }

    /** Removing an item; the caller has already removed it from the list */
    fun removeItem(position: Int) {
        // getItemCount reads bookmarks.size, so the list must already be one shorter when this is
        // called or the counts will not match.
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int {
        return bookmarks.size
    }

    /** Holds a certain bookmark */
    inner class BookmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AnkoLogger {

        /**
         * Binds a certain bookmark to the viewholder
         *
         * @param bookmark A single bookmark
         */
        fun bindBookmark(bookmark: BookmarkPost) {
            // a viewholder can be reused
            // so we actually have to set visibilities to hide children
            if (bookmark.subject != "") {
                itemView.findViewById<TextView>(R.id.bookmarkSubject).apply {
                    visibility = View.VISIBLE
                    text = bookmark.subject
                }
            } else {
                itemView.findViewById<TextView>(R.id.bookmarkSubject).visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.bookmarkComment).text = bookmark.comment

            // Board and thread are joined with no separator between them.
            itemView.findViewById<TextView>(R.id.bookmarkThread).text = bookmark.board + bookmark.thread

            // The time is multiplied by 1000, which treats bookmark.time as seconds, since this
            // DateUtils call takes milliseconds.
            itemView.findViewById<TextView>(R.id.bookmarkTime).text = DateUtils.getRelativeTimeSpanString(bookmark.time * 1000)
            // fetch preferences to test for sfw mode
            val prefs = PreferenceManager.getDefaultSharedPreferences(itemView.context)
            // The preference is read on every bind, and it counts as off when it has never been
            // set.
            if (prefs.getBoolean("sfw_mode_preference", false)) {
                Glide.with(itemView.context)
                        .load(R.drawable.image_hidden)
                        .into(itemView.findViewById<ImageView>(R.id.bookmarkThumbnail))
            } else {
                Glide.with(itemView.context)
                        .asBitmap()
                        .load(bookmark.photo)
                        .into(itemView.findViewById<ImageView>(R.id.bookmarkThumbnail))
            }

            // The drag starts only on ACTION_DOWN. Returning false leaves the event unconsumed.
            itemView.findViewById<ImageView>(R.id.handle).setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> touchHelper.startDrag(this)
                }
                false
            }

            itemView.setOnClickListener {
                // The listener is replaced on every bind, so it always posts the bookmark bound
                // most recently.
                EventBus.getDefault().post(BookmarkHolder(bookmark))
            }
        }
    }
}
