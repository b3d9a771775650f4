/*
 * Checks with Robolectric that a PagedSource feeding a DayAdapter fetches each page key once in
 * request order and keeps one page after a reset, and that buildMonth lays out a Monday-first
 * month with today and event days marked.
 */
package com.elberex.events

import com.elberex.core.paging.PagedSource
import com.elberex.events.data.models.CalendarDayUiModel
import com.elberex.events.screens.calendar.day.DayAdapter
import com.elberex.events.screens.calendar.month.CalendarMonthViewModel
import com.elberex.idleUntil
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun pagesAreAskedOnceInOrderAndResetDropsThem() {
        val loads = ArrayList<Int>()
        val source = PagedSource<Int, CalendarDayUiModel>(CoroutineScope(Dispatchers.Unconfined), 1) { key ->
            loads.add(key)
            // Keys run from 0 to 2: key 0 has no previous page and key 2 has no next one, and each
            // page holds one day titled with its key.
            PagedSource.Page(listOf(CalendarDayUiModel("$key", false, emptyList())), (key - 1).takeIf { it >= 0 }, (key + 1).takeIf { it <= 2 })
        }
        val adapter = DayAdapter {}
        fun titles() = (0 until adapter.itemCount).map { adapter.getItemByPosition(it)?.title }
        source.request(PagedSource.Request.Reset(emptyList()))
        adapter.submitData(source.flow.replayCache.last())
        adapter.loadPage(0)
        adapter.loadPage(0)
        adapter.loadNextPage()
        adapter.loadPrevPage()
        // Despite the repeated loadPage(0), each key must be fetched only once, in the order 1, 2,
        // 0.
        assertEquals(listOf(1, 2, 0), loads)
        val pages = source.flow.replayCache.last().pages
        adapter.submitData(PagedSource.ResultPage(pages.getValue(1), pages, source))
        assertTrue(idleUntil { titles() == listOf("0", "1", "2") })
        adapter.loadNextPage()
        adapter.resetPage()
        // Key 2 has no next page, so loadNextPage fetches nothing, and resetPage fetches key 1
        // again.
        assertEquals(listOf(1, 2, 0, 1), loads)
        assertEquals(1, source.flow.replayCache.last().pages.size)
        adapter.submitData(null)
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun monthGridStartsOnMondayAndMarksDays() {
        // The month begins on a Tuesday, so one blank cell comes before day 1 and index i holds
        // day i. Nothing pads the end, which gives 32 cells.
        val days = CalendarMonthViewModel.buildMonth(YearMonth.of(2026, 12), LocalDate.of(2026, 12, 15), setOf(LocalDate.of(2026, 12, 20))).days
        assertEquals(32, days.size)
        assertTrue(days[0].date == null && days[1].title == "1" && days[5].isWeekend && !days[4].isWeekend)
        assertTrue(days[15].isToday && days.count { it.isToday } == 1 && days[20].hasEvents && !days[19].hasEvents)
    }
}
