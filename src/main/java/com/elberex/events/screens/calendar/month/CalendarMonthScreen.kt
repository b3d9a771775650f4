/*
 * Shows a vertical list of months in a RecyclerView and fills it from the view model's pageFlow,
 * handing each page to a CalendarAdapter. Day clicks from the adapter go to the onDayClick
 * callback in Arguments, and the adapter's current-month signal goes to isCurrentMonthCallback,
 * which setIsTodayListener replaces. onCreate has to run before scrollToCurrentDate or getIsToday,
 * since both read the list's adapter and cast its layout manager to LinearLayoutManager.
 */
package com.elberex.events.screens.calendar.month

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.experemental.screens.ElberexScreen
import com.elberex.core.experemental.screens.viewmodel.lifeCycleScope
import com.elberex.core.experemental.screens.viewmodel.viewModels
import com.elberex.events.R
import com.elberex.events.screens.calendar.EventsCalendarScreen
import com.elberex.screens.ScreenArguments
import kotlinx.coroutines.launch

class CalendarMonthScreen:  ElberexScreen(),
    EventsCalendarScreen.ScrollToCurrentDateListener {

    class Arguments(
        val onDayClick: ((date: Int) -> Unit)
    ) : ScreenArguments

    val viewModel: CalendarMonthViewModel by viewModels()

    /**
     * Starts as a no-op, so current-month signals that arrive before setIsTodayListener is called
     * are dropped.
     */
    var isCurrentMonthCallback: ((Boolean) -> Unit) = {}

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup): View {
        return layoutInflater.inflate(R.layout.screen_calendar_month_list, container, false)
    }

    override fun onCreate() {
        val listView = root.findViewById<RecyclerView>(R.id.list)

        // Both lambdas read isCurrentMonthCallback and arguments when they fire, so a listener set
        // after onCreate is still used. If arguments is not an Arguments, day clicks are ignored.
        val adapter = CalendarAdapter(
            isCurrentMonthListener = { isCurrent -> isCurrentMonthCallback(isCurrent) },
            onDayClickListener = { date -> (arguments as? Arguments)?.onDayClick?.invoke(date) }
        )
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = adapter
        // Collection runs in lifeCycleScope and lasts only as long as that scope.
        lifeCycleScope.launch {
            viewModel.pageFlow.collect { page -> adapter.submitData(page) }
        }
    }

    override fun scrollToCurrentDate() {
        val listView = root.findViewById<RecyclerView>(R.id.list)
        val adapter = listView.adapter as? CalendarAdapter
        // If there is no adapter or no position for today, nothing scrolls and the callback is not
        // called. Offset 0 puts that item at the top of the list.
        adapter?.itemPositionOfCurrentDate?.let { position ->
            (listView.layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(position, 0)
            isCurrentMonthCallback(true)
        }
    }

    override fun setIsTodayListener(callback: (Boolean) -> Unit) {
        isCurrentMonthCallback = callback
    }

    // True when the first fully visible month contains today
    override fun getIsToday(): Boolean {
        val listView = root.findViewById<RecyclerView>(R.id.list)
        val adapter = listView.adapter as? CalendarAdapter
        // A null from any step in this chain gives false.
        return adapter?.getItemByPosition((listView.layoutManager as LinearLayoutManager)
            .findFirstCompletelyVisibleItemPosition())
            ?.days
            ?.any { it.isToday } ?: false
    }
}
