/*
 * Rebuilds all rows on each setItems call. Events are sorted by start, and each row is a clickable
 * TextView with a coloured bar. On today a red line with the current time goes before the first
 * event that starts after now, or last when none does.
 */
package com.elberex.core.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.elberex.core.services.time.ElberexTimeHandler
import com.elberex.events.R

/**
 * The events of one day in time order, each with its time span, title and colour mark; on today
 * a line marks the current time among them.
 */
class DayCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    class Item(val eventId: Int, val startDate: Int, val endDate: Int, val title: String, val indicatorColor: Int)

    interface OnItemClickListener {
        fun onItemClick(item: Item)
    }

    private val timeHandler = ElberexTimeHandler()
    private var listener: OnItemClickListener? = null

    init {
        orientation = VERTICAL
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setItems(items: List<Item>, isToday: Boolean) {
        removeAllViews()
        val now = (System.currentTimeMillis() / 1000).toInt()
        // Starting as already shown means no line appears on other days.
        var nowShown = !isToday
        // E.g. now 11:00 with events at 09:00 and 13:00 gives 09:00, the now line, then 13:00; an
        // event starting exactly now stays above the line.
        items.sortedBy { it.startDate }.forEach { item ->
            if (!nowShown && item.startDate > now) {
                addNowLine(now)
                nowShown = true
            }
            addView(TextView(context).apply {
                text = "${timeHandler.format(item.startDate, "HH:mm")}–${timeHandler.format(item.endDate, "HH:mm")}  ${item.title}"
                setPadding(24, 24, 24, 24)
                // A compound drawable is drawn at its own bounds, so the 16×48 px bar gets them
                // before it is attached.
                setCompoundDrawablesRelative(android.graphics.drawable.ColorDrawable(item.indicatorColor).apply { setBounds(0, 0, 16, 48) }, null, null, null)
                compoundDrawablePadding = 16
                // Clicks are ignored until a listener is set.
                setOnClickListener { listener?.onItemClick(item) }
            })
        }
        if (!nowShown) addNowLine(now)
    }

    private fun addNowLine(now: Int) {
        addView(TextView(context).apply {
            text = "${context.getString(R.string.event_calendar_now_text)} ${timeHandler.format(now, "HH:mm")}"
            setTextColor(Color.RED)
        })
    }
}
