/*
 * Supplies month grids to the month calendar. The PagedSource starts loading the current month at
 * once. Each load fetches, on the IO dispatcher, the events from the month's first day up to the
 * next month's first day, gathers every date those events cover, and passes them to buildMonth.
 * buildMonth takes today and the event days as arguments and lays out the grid.
 */
package com.elberex.events.screens.calendar.month

import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.viewmodel.ViewModel
import com.elberex.core.paging.PagedSource
import com.elberex.events.data.models.CalendarMonthUiModel
import com.elberex.events.data.repository.EventsRepository
import com.elberex.events.screens.calendar.toLocalDate
import com.elberex.events.screens.calendar.toSeconds
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Months as pages, keyed by months since year 0, starting at the current month and paging both
 * ways; the days that have events are marked from the server.
 */
class CalendarMonthViewModel : ViewModel() {

    private val repository = BaseApp.getApplication().assembly.getInstance(EventsRepository::class.java)

    private val source by lazy {
        val now = YearMonth.now()
        // The key is year * 12 + month - 1. Year 2, month 2 gives 25, and 25 / 12 = 2 with 25 % 12
        // + 1 = 2 turns it back. Key 24 is January of year 2 and key 23 is December of year 1, so
        // neighbouring keys cross year ends.
        PagedSource<Int, CalendarMonthUiModel>(scope, now.year * 12 + now.monthValue - 1) { key ->
            val month = YearMonth.of(key / 12, key % 12 + 1)
            val events = withContext(Dispatchers.IO) {
                repository.getCalendarEvents(month.atDay(1).toSeconds(), month.plusMonths(1).atDay(1).toSeconds())
            }
            val eventDays = events.flatMap { event ->
                generateSequence(event.start.toLocalDate()) { it.plusDays(1) }.takeWhile { it <= (event.end - 1).toLocalDate() }.toList()
            }.toSet()
            PagedSource.Page(listOf(buildMonth(month, LocalDate.now(), eventDays)), key - 1, key + 1)
        }.also { it.request(PagedSource.Request.Reset(emptyList())) }
    }

    val pageFlow get() = source.flow

    companion object {
        /** The month's grid, weeks from Monday: blank cells before the 1st, then each day. */
        fun buildMonth(month: YearMonth, today: LocalDate, eventDays: Set<LocalDate>): CalendarMonthUiModel {
            // Monday has value 1 and Sunday 7, so a month that starts on a Monday gets no blanks
            // and one that starts on a Sunday gets 6.
            val blanks = List(month.atDay(1).dayOfWeek.value - 1) {
                CalendarMonthUiModel.Day("", null, isWeekend = false, isToday = false, hasEvents = false)
            }
            val days = (1..month.lengthOfMonth()).map { month.atDay(it) }.map { date ->
                CalendarMonthUiModel.Day(
                    title = "${date.dayOfMonth}",
                    date = date.toSeconds(),
                    isWeekend = date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY,
                    isToday = date.isEqual(today),
                    hasEvents = date in eventDays
                )
            }
            return CalendarMonthUiModel(
                title = month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault())),
                weekDaysTitleList = DayOfWeek.values().map { it.getDisplayName(TextStyle.SHORT, Locale.getDefault()) },
                days = blanks + days
            )
        }
    }
}
