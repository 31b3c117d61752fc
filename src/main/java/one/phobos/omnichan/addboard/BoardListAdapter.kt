/*
 * Shows a list of ChanBoard entries as RecyclerView rows, one per board at the same index, each
 * with a "/board/" heading, an optional HTML description and an nsfw label. A tapped row posts its
 * position as an IntHolder on the default EventBus, so a subscriber can look up the board in the
 * same list. Rows are recycled, so bind sets every visibility and padding in both directions
 * rather than only when it changes.
 */
package one.phobos.omnichan.addboard

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import one.phobos.omnichan.event.IntHolder
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.pro.R

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip

/**
 * Each row maps to the board at the same index in boards.
 */
class BoardListAdapter(val boards: List<ChanBoard>)
    : RecyclerView.Adapter<BoardListAdapter.BoardViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, idx: Int) =
        BoardViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.add_board_fragment_adapter, parent, false)
        )

    override fun onBindViewHolder(holder: BoardViewHolder, idx: Int) =
        holder.bind(boards[idx])

    override fun getItemCount() = boards.size

    class BoardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(chanBoard: ChanBoard) {
            val boardAndTitle = chanBoard.let {
                // A null or empty title gives the bare board, e.g. board "g" with title "Tech"
                // shows "/g/ - Tech", without a title just "/g/".
                if (!it.title.isNullOrEmpty()) "/${it.board}/ - ${it.title}" else "/${it.board}/"
            }
            itemView.findViewById<TextView>(R.id.boardAndTitle).text = boardAndTitle
            val desc = chanBoard.desc
            if (!desc.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.boardDesc).apply {
                    // The description is HTML: its markup is rendered and its entities decoded.
                    text = Html.fromHtml(desc)
                    visibility = View.VISIBLE
                }
                // A recycled title-only row gets the layout's 8dp back.
                itemView.setPadding(itemView.paddingLeft, itemView.context.dip(8), itemView.paddingRight, itemView.context.dip(8))
            } else itemView.findViewById<TextView>(R.id.boardDesc).let {
                // With no description the row uses 16dp vertical padding instead of 8dp.
                it.visibility = View.GONE
                itemView.setPadding(
                    itemView.paddingLeft,
                    itemView.context.dip(16),
                    itemView.paddingRight,
                    itemView.context.dip(16)
                )
            }

            itemView.findViewById<TextView>(R.id.nsfw).let {
                // Both branches assign visibility because a recycled view keeps whatever the
                // previous board set.
                if (chanBoard.sfw) it.visibility = View.GONE else it.visibility = View.VISIBLE
            }
            itemView.setOnClickListener {
                // The position is read when the click happens, not at bind time, so it follows
                // later moves; it can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed.
                EventBus.getDefault().post(IntHolder(adapterPosition))
            }
        }
    }
}
