/*
 * Pages through months in a RecyclerView, binding each CalendarMonthUiModel into a holder that
 * shows the month title, a row of weekday names and a nested grid of days driven by MonthAdapter.
 * Day taps travel from MonthAdapter through the holder to onDayClickListener. When scrolling
 * settles, a scroll listener checks whether the first fully visible month contains today and
 * reports the answer through isCurrentMonthListener.
 */
package com.elberex.events.screens.calendar.month

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.paging.PagedAdapter
import com.elberex.events.R
import com.elberex.events.data.models.CalendarMonthUiModel

class CalendarAdapter(
	private val isCurrentMonthListener: (isCurrent: Boolean) -> Unit,
	val onDayClickListener: (date: Int) -> Unit
) : PagedAdapter<Int, CalendarMonthUiModel, CalendarAdapter.MonthItemViewHolder>(MonthDiffCallback()) {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthItemViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_calendar_month, parent, false)
		return MonthItemViewHolder(view) { date -> onDayClickListener(date) }
	}

	override fun onBindViewHolder(holder: MonthItemViewHolder, position: Int) {
		getItem(position)?.let { holder.onBind(it) }
	}

	fun getItemByPosition(position: Int) = getItem(position)

	// Null when no loaded month contains a day marked isToday.
	val itemPositionOfCurrentDate: Int?
		get() = items.indexOfFirst { it.days.find { it.isToday } != null }.takeIf { it >= 0 }

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			// Remembers the last state seen so that repeated callbacks with the same state are
			// ignored. Because -1 matches no real scroll state, the first change always gets
			// through.
			private var prevState = -1

			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				if (prevState != newState) {
					prevState = newState
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						val manager = recyclerView.layoutManager as? LinearLayoutManager
						// The result is -1 when no month is fully on screen, and null when the
						// layout manager is not linear. Both cases report false.
						val index = manager?.findFirstCompletelyVisibleItemPosition()
						// For example, if the month at index 3 is fully visible and one of its
						// days has isToday set, the listener receives true.
						isCurrentMonthListener(index?.let { if (index != -1) items[index].days.any { it.isToday } else false } ?: false)
					}
				}
				super.onScrollStateChanged(recyclerView, newState)
			}
		})
		super.onAttachedToRecyclerView(recyclerView)
	}

	class MonthDiffCallback : DiffUtil.ItemCallback<CalendarMonthUiModel>() {
		override fun areItemsTheSame(
			oldItem: CalendarMonthUiModel,
			newItem: CalendarMonthUiModel
		): Boolean {
			return oldItem == newItem
		}

		override fun areContentsTheSame(
			oldItem: CalendarMonthUiModel,
			newItem: CalendarMonthUiModel
		): Boolean {
			return oldItem.title == newItem.title
		}
	}

	class MonthItemViewHolder(
		val view: View,
		val onDayClickListener: (date: Int) -> Unit
	) : RecyclerView.ViewHolder(view) {
		val monthTitle: TextView = view.findViewById(R.id.month_title)
		val weekDayNameContainer: LinearLayout = view.findViewById(R.id.week_day_name_container)
		val monthDaysContainer: RecyclerView = view.findViewById(R.id.month)

		fun onBind(item: CalendarMonthUiModel) {
			// Both containers are cleared first because a recycled holder still carries the views
			// of the month it showed before.
			weekDayNameContainer.removeAllViews()
			monthDaysContainer.removeAllViews()
			monthTitle.text = item.title

			val inflater = LayoutInflater.from(itemView.context)

			item.weekDaysTitleList.forEach {
				inflater.inflate(R.layout.item_week_day_name, weekDayNameContainer, false)
					.apply { (this as? TextView)?.text = it }
					.also { weekDayNameContainer.addView(it) }
			}

			// The column count follows the number of weekday titles, so seven titles give a
			// seven-column grid.
			monthDaysContainer.layoutManager = GridLayoutManager(itemView.context, item.weekDaysTitleList.size)
			// A new MonthAdapter is created on each bind with this month's days, and its date taps
			// are forwarded to the outer listener.
			monthDaysContainer.adapter = MonthAdapter(item.days) { date -> onDayClickListener(date) }
		}
	}
}
