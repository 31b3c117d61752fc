package one.phobos.omnichan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import one.phobos.omnichan.models.Filter
import one.phobos.omnichan.pro.R
import org.jetbrains.anko.AnkoLogger

/** Adapter for filters */
class FilterAdapter(private var filters: ArrayList<Filter>) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>(), AnkoLogger {

    /** List of filters */
    fun getFilters(): ArrayList<Filter> {
        return filters
    }

    /** Sets the filters for this adapter */
    fun setFilters(filters: ArrayList<Filter>) {
        // Replaces the list without notifying, so the caller must trigger a refresh.
        this.filters = filters
    }

    /** Click listener for filter items */
    fun setItemClickListener(clickListener: FilterClickListener) {
        itemClickListener = clickListener
    }

    /** Binds a certain filter item */
    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.bindFilter(filters[position])
    }

    /** Creating a view holder for a filter */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.filter_list_item, parent, false)
        return FilterViewHolder(view)
    }

    /**
     * Stays null until set. Remove clicks do nothing before then.
     */
    private var itemClickListener: FilterClickListener? = null

    override fun getItemCount(): Int {
        return filters.size
    }

    /**
     * Remove the filter from the view and from the list of filters
     *
     * @param position
     *
     * @return Filter object, null if position is null
     */
    fun removeFilter(position: Int?): Filter? {
        // A null position changes nothing and returns null. An out-of-range position throws.
        return if (position != null) {
            val filter = filters[position]
            filters.removeAt(position)
            // Every row is rebound after a removal.
            notifyDataSetChanged()
            filter
        } else {
            null
        }
    }

    /** Holds a certain filter item */
    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AnkoLogger {

        /**
         * Binds a certain filter to the viewholder
         *
         * @param filter Filter item to bind
         */
        fun bindFilter(filter: Filter) {
            itemView.findViewById<TextView>(R.id.filterPattern).text = filter.pattern

            itemView.findViewById<ImageView>(R.id.removeFilter).setOnClickListener {
                // The position is read at click time, so it stays current after earlier removals.
                // It can be NO_POSITION (-1) while an update is pending.
                itemClickListener?.onItemClick(itemView, adapterPosition)
            }
        }
    }

    /**
     * Interface to handle click events
     */
    interface FilterClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
