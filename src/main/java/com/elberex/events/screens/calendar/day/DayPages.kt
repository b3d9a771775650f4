/*
 * Connects the day pager to its paged data. The collector submits each loaded ResultPage to the
 * DayAdapter. The page callback shows the selected page's day in the date title and tells the
 * screen whether that day is today.
 */
package com.elberex.events.screens.calendar.day

import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.elberex.core.paging.PagedSource
import com.elberex.events.data.models.CalendarDayUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * The selected day's title goes to the date view and its isToday to the screen's callback.
 */
class DayPageChangeCallback(
    private val adapter: DayAdapter,
    private val dateView: TextView,
    private val screen: CalendarDayScreen
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        // A position with no loaded item leaves the title and the screen unchanged.
        val day = adapter.getItemByPosition(position) ?: return
        dateView.text = day.title
        screen.isCurrentDayCallback(day.isToday)
    }
}

/**
 * Each page goes to the adapter; a page loaded alone, after a day was requested, is then shown.
 */
class DayPagesCollector(
    private val adapter: DayAdapter,
    private val scope: CoroutineScope
) : FlowCollector<PagedSource.ResultPage<Int, CalendarDayUiModel>> {

    override suspend fun emit(value: PagedSource.ResultPage<Int, CalendarDayUiModel>) {
        adapter.submitData(value) {
            // This runs in submitData's callback, once the adapter holds the page; with more than
            // one page, showDay is not called.
            if (value.pages.size == 1) adapter.showDay(value.page.items.first())
        }
    }
}
