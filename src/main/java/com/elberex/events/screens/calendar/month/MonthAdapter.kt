/*
 * Shows one month's days as cells and marks weekends, today and days with events. The items list
 * is fixed when the adapter is built. Each holder sends a click back to the adapter, which finds
 * the day at the holder's current position and passes that day's date on.
 */
package com.elberex.events.screens.calendar.month

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.gone
import com.elberex.core.visible
import com.elberex.events.R
import com.elberex.events.data.models.CalendarMonthUiModel

class MonthAdapter(
    val items: List<CalendarMonthUiModel.Day>,
    val onDayClickListener: (date: Int) -> Unit
) : RecyclerView.Adapter<MonthAdapter.DayHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayHolder {
        // The position is read when the click happens, not when the cell is bound, so a recycled
        // holder reports the day it currently shows. Days with a null date don't call
        // onDayClickListener.
        return DayHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_calendar_month_day, parent, false),
            listener = {
                items[it.bindingAdapterPosition].date?.let {
                    onDayClickListener(it)
                }
            }
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: DayHolder, position: Int) {
        holder.onBind(items[position])
    }

    class DayHolder(view: View,
                    private val listener: (DayHolder) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        fun onBind(day: CalendarMonthUiModel.Day) {
            val title = itemView.findViewById<TextView>(R.id.title)
            val todayBg = itemView.findViewById<View>(R.id.today_bg)

            // This runs on every bind and replaces the holder's earlier click listener.
            itemView.setOnClickListener { listener(this) }

            title.text = day.title
            // Both branches set the flag because holders are reused, and a reused weekend cell
            // would otherwise stay selected.
            if (day.isWeekend) {
                title.isSelected = true
            } else {
                title.isSelected = false
            }

            // Today is shown with a disabled title and a visible background. Other days reset
            // both, since the holder may have shown today before.
            if (day.isToday) {
                title.isEnabled = false
                todayBg.visible()
            } else {
                title.isEnabled = true
                todayBg.gone()
            }

            // The marker shows only for days that have events.
            itemView.findViewById<View>(R.id.is_new).visibility =
                if (day.hasEvents) View.VISIBLE else View.GONE

        }
    }

}
