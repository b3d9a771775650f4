/*
 * Builds the pages of the day calendar. A PagedSource keyed by epoch day loads, on the IO
 * dispatcher, the events between a day's start and the next day's start, and turns them into one
 * CalendarDayUiModel per page. The source loads nothing on creation: requestDay sets its first key
 * and resets it, and pageFlow then carries the pages.
 */
package com.elberex.events.screens.calendar.day

import android.graphics.Color
import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.viewmodel.ViewModel
import com.elberex.core.paging.PagedSource
import com.elberex.events.data.models.CalendarDayUiModel
import com.elberex.events.data.repository.EventsRepository
import com.elberex.events.screens.calendar.toLocalDate
import com.elberex.events.screens.calendar.toSeconds
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Days as pages, keyed by epoch day, each with the events from the server that fall on it.
 */
class CalendarDayViewModel : ViewModel() {

    private val repository = BaseApp.getApplication().assembly.getInstance(EventsRepository::class.java)

    private val source by lazy {
        // The initial key is today's epoch day, read once when the source is first used.
        PagedSource<Int, CalendarDayUiModel>(scope, LocalDate.now().toEpochDay().toInt()) { key ->
            val date = LocalDate.ofEpochDay(key.toLong())
            val events = withContext(Dispatchers.IO) {
                repository.getCalendarEvents(date.toSeconds(), date.plusDays(1).toSeconds())
            }
            val day = CalendarDayUiModel(
                title = date.format(DateTimeFormatter.ofPattern("EEE, d MMMM yyyy", Locale.getDefault())),
                isToday = date.isEqual(LocalDate.now()),
                items = events.map { CalendarDayUiModel.Item(it.id, it.start, it.end, it.name, Color.parseColor(it.color)) }
            )
            // Each page holds one day and links to its neighbours, so key 100 points back to 99
            // and forward to 101.
            PagedSource.Page(listOf(day), key - 1, key + 1)
        }
    }

    val pageFlow get() = source.flow

    /** Shows the day of the given moment, in epoch seconds. */
    fun requestDay(date: Int) {
        // The first key is set before the reset is requested, so the pages reload around the
        // requested day.
        source.firstKey = date.toLocalDate().toEpochDay().toInt()
        source.request(PagedSource.Request.Reset(emptyList()))
    }
}
