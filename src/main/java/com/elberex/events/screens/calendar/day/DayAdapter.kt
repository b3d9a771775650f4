/*
 * Shows one calendar day per page of a ViewPager2. Each CalendarDayUiModel from the paged list is
 * bound into a DayCalendarView, and the id of a tapped event is passed to the constructor
 * callback. The owning pager is captured when the adapter is attached, so showDay can later jump
 * to a given day without animation.
 */
package com.elberex.events.screens.calendar.day

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elberex.core.paging.PagedAdapter
import com.elberex.core.view.DayCalendarView
import com.elberex.events.R
import com.elberex.events.data.models.CalendarDayUiModel

class DayAdapter(
	private val onEventClickListener: (eventId: Int) -> Unit
) : PagedAdapter<Int, CalendarDayUiModel, DayAdapter.DayHolder>(DayDiffCallback()) {

	/**
	 * Set only in onAttachedToRecyclerView. It stays null when the attached list's parent is not a
	 * ViewPager2, and showDay then does nothing.
	 */
	private var pager: ViewPager2? = null

	fun getItemByPosition(position: Int) = getItem(position)

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		// A ViewPager2 hosts its pages in an inner RecyclerView, so the parent of the attached
		// list is the pager itself.
		pager = recyclerView.parent as? ViewPager2
	}

	/** Moves the pager to the given day. */
	fun showDay(day: CalendarDayUiModel) {
		// The target position is found by equality lookup in the loaded items, and false turns off
		// the smooth-scroll animation.
		pager?.setCurrentItem(items.indexOf(day), false)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_calendar_day, parent, false)
		return DayHolder(view) { eventId -> onEventClickListener(eventId) }
	}

	override fun onBindViewHolder(holder: DayHolder, position: Int) {
		getItem(position)?.let { holder.onBind(it) }
	}

	class DayDiffCallback : DiffUtil.ItemCallback<CalendarDayUiModel>() {
		override fun areItemsTheSame(
			oldItem: CalendarDayUiModel,
			newItem: CalendarDayUiModel
		): Boolean {
			// Two days count as the same item when their titles match, so a day whose events
			// change is updated in place rather than removed and reinserted.
			return oldItem.title == newItem.title
		}

		override fun areContentsTheSame(
			oldItem: CalendarDayUiModel,
			newItem: CalendarDayUiModel
		): Boolean {
			return oldItem == newItem
		}
	}

	class DayHolder(
		view: View, val onItemClickListener: (eventId: Int) -> Unit
	) :
		RecyclerView.ViewHolder(view) {

		fun onBind(day: CalendarDayUiModel) {
			// The click listener and the items are set again on every bind because a holder is
			// reused for different days.
			itemView.findViewById<DayCalendarView>(R.id.calendar_day).apply {
				setOnItemClickListener(object : DayCalendarView.OnItemClickListener {
					override fun onItemClick(item: DayCalendarView.Item) {
						onItemClickListener(item.eventId)
					}
				})
				setItems(day.items.map { item ->
					DayCalendarView.Item(
						eventId = item.eventId,
						startDate = item.startDate,
						endDate = item.endDate,
						title = item.name,
						indicatorColor = item.color
					)
				}, day.isToday)
			}
		}
	}

}
