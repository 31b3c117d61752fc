/*
 * Supplies a RecyclerView with board items, drawn as list rows or grid cells depending on isList.
 * Each holder shows a board's name, description and favicon. Pressing the handle starts a drag
 * through the shared ItemTouchHelper, and a click opens CatalogActivity with the board, title and
 * chan. The methods that move, add, remove or sort boards change the list first and then notify
 * the RecyclerView so the views match.
 */
package one.phobos.omnichan.adapter

import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.Collections
import one.phobos.omnichan.R
import one.phobos.omnichan.activities.CatalogActivity
import one.phobos.omnichan.models.ChanBoardListItem
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.imageResource

class BoardListAdapter(chanBoards: ArrayList<ChanBoardListItem>, val touchHelper: ItemTouchHelper,
                       val isList: Boolean) :
        RecyclerView.Adapter<BoardListAdapter.BoardViewHolder>(), AnkoLogger {
    /**
     * The other changes edit the caller's list in place, but sortBoards swaps in a new list, so
     * afterwards this is no longer the list passed in.
     */
    var boards: ArrayList<ChanBoardListItem> = chanBoards

    /**
     * Declared inner so bindings can read isList and touchHelper from the adapter.
     */
    inner class BoardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AnkoLogger {
        fun bindBoard(chanBoard: ChanBoardListItem) = with(itemView) {
            // Rows show toString() in one text view; grid cells show board and title separately.
            if (isList) { findViewById<TextView>(R.id.boardName).text = chanBoard.toString() } else {
                findViewById<TextView>(R.id.boardName).text = chanBoard.board
                findViewById<TextView>(R.id.boardDescription).text = chanBoard.title
            }
            findViewById<ImageView>(R.id.favicon).imageResource = chanBoard.favicon
            // The drag starts on ACTION_DOWN, so pressing the handle drags without a long press;
            // returning false lets other handlers still see the touch.
            findViewById<ImageView>(R.id.handle).setOnTouchListener { _, event ->
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(this@BoardViewHolder)
                }
            false }
            setOnClickListener {
                context.startActivity<CatalogActivity>(
                        "board" to chanBoard.board,
                        "title" to chanBoard.title,
                        "chan" to chanBoard.chan)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoardViewHolder {
        // Both layouts need boardName, favicon and handle views, and the grid one also needs
        // boardDescription.
        val layoutId = if (isList) one.phobos.omnichan.pro.R.layout.board_list_item else one.phobos.omnichan.pro.R.layout.board_list_item_grid
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return BoardViewHolder(view)
    }

    override fun onBindViewHolder(holder: BoardViewHolder, position: Int) { holder.bindBoard(boards[position]) }
    override fun getItemCount() = boards.size

    fun moveItem(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps shift the item one step at a time: moving 1 to 3 in [A,B,C,D] swaps (1,2)
        // then (2,3), giving [A,C,D,B].
        if (fromPosition < toPosition) for (i in fromPosition until toPosition) Collections.swap(boards, i, i + 1)
        else for (i in fromPosition downTo toPosition + 1) Collections.swap(boards, i, i - 1)
        notifyItemMoved(fromPosition, toPosition)
    }

    fun addBoard(newBoard: ChanBoardListItem) {
        boards.add(newBoard)
        notifyItemInserted(boards.size - 1)
    }

    fun addBoards(newBoards: List<ChanBoardListItem>) {
        boards.addAll(newBoards)
        notifyDataSetChanged()
    }

    /**
     * A null position returns null and changes nothing; a position out of range throws.
     */
    fun removeBoard(position: Int?): ChanBoardListItem? {
        return if (position != null) {
            val oldBoard = boards[position]
            boards.removeAt(position)
            notifyDataSetChanged()
            oldBoard
        } else { null }
    }

    fun sortBoards() {
        if (boards.size > 1) {
            // Boards sort by board name, with chan breaking ties; lists of zero or one item are
            // left alone.
            boards = ArrayList(boards.sortedWith(compareBy({ it.board }, { it.chan })))
            notifyDataSetChanged()
        }
    }
}
