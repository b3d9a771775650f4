/*
 * Binds the EventModel rows of one events list on top of PagedAdapter, which holds the loaded
 * pages. Each row shows the name, the period formatted by ElberexTimeHandler, a favourite check
 * box and, depending on itemType, a join or a cancel button. Clicks go out through the constructor
 * callbacks. isCollapsed hides the rows without dropping the items, and hasNextPage walks the page
 * chain to decide on the show-more button.
 */
package com.elberex.events.screens.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.paging.PagedAdapter
import com.elberex.core.services.time.ElberexTimeHandler
import com.elberex.events.R
import com.elberex.events.data.repository.EventModel

/**
 * The events of one section. itemType 3 is My plans: its items have a cancel button and it pages
 * only through loadNextPage. itemType 0 items have a join button while not joined.
 */
class EventListAdapter(
    private val itemType: Int,
    private val timeHandler: ElberexTimeHandler,
    private val onItemClick: (EventModel) -> Unit,
    private val onFavoriteClick: (EventModel, Boolean) -> Unit,
    private val onJoinClick: (EventModel) -> Unit,
    private val onCancelClick: (EventModel) -> Unit
) : PagedAdapter<Int, EventModel, EventListAdapter.Holder>(DiffCallback()) {

    /** A folded list keeps its items but shows no rows. */
    var isCollapsed = false
        set(value) {
            field = value
            // Rebinding every row lets onBindViewHolder apply the new visibility and height.
            notifyItemRangeChanged(0, itemCount)
        }

    /** True while a page after the loaded ones can be asked for. */
    val hasNextPage: Boolean
        get() {
            val result = resultPage ?: return false
            // Starting from the current page, the walk follows the next keys. A null next ends the
            // chain and gives false; a next key that is not yet in pages means an unloaded page
            // and gives true. With pages 0 and 1 loaded and page 1's next set to 2, the walk goes
            // from 0 to 1, finds 2 missing and returns true.
            var page = result.page
            while (true) {
                page = result.pages[page.next ?: return false] ?: return true
            }
        }

    override fun loadPage(position: Int) {
        if (itemType != 3) super.loadPage(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A row whose item is not available yet keeps whatever it was last bound to.
        val event = getItem(position) ?: return
        holder.itemView.visibility = if (isCollapsed) View.GONE else View.VISIBLE
        holder.itemView.layoutParams.height = if (isCollapsed) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        holder.itemView.setOnClickListener { onItemClick(event) }
        holder.name.text = event.name
        holder.time.text = timeHandler.formatPeriod(event.start, event.end)
        // The listener is cleared first because setting isChecked on a recycled row would
        // otherwise call onFavoriteClick for the previous event.
        holder.favorite.setOnCheckedChangeListener(null)
        holder.favorite.isChecked = event.favorite
        holder.favorite.setOnCheckedChangeListener { _, value -> onFavoriteClick(event, value) }
        holder.join.visibility = if (itemType == 0 && !event.joined) View.VISIBLE else View.GONE
        holder.join.setOnClickListener { onJoinClick(event) }
        holder.cancel.visibility = if (itemType == 3) View.VISIBLE else View.GONE
        holder.cancel.setOnClickListener { onCancelClick(event) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val time: TextView = view.findViewById(R.id.time)
        val favorite: CheckBox = view.findViewById(R.id.favorite)
        val join: View = view.findViewById(R.id.join)
        val cancel: View = view.findViewById(R.id.cancel)
    }

    class DiffCallback : DiffUtil.ItemCallback<EventModel>() {
        /**
         * The same id means the same row. Contents are compared with EventModel's equals.
         */
        override fun areItemsTheSame(oldItem: EventModel, newItem: EventModel) = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: EventModel, newItem: EventModel) = oldItem == newItem
    }
}
