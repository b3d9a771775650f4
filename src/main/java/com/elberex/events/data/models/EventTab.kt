/*
 * Tabs and view models for the events home and calendar; CalendarDayUiModel and
 * CalendarMonthUiModel hold what the day and month views show.
 */
package com.elberex.events.data.models

/** A tab of the events home; key names it to the server. */
sealed class EventTab(val key: String) {
    object Assigned : EventTab("assigned")
    object Available : EventTab("available")
    object Completed : EventTab("completed")
}

/**
 * Which calendar view to show; EventsRouter passes Day.
 */
sealed class CalendarTab {
    object Month : CalendarTab()
    object Day : CalendarTab()
}

data class CalendarDayUiModel(val title: String, val isToday: Boolean, val items: List<Item>) {
    data class Item(val eventId: Int, val startDate: Int, val endDate: Int, val name: String, val color: Int)
}

data class CalendarMonthUiModel(val title: String, val weekDaysTitleList: List<String>, val days: List<Day>) {
    /** A day cell; date (epoch seconds of its start) is null for a blank cell before the 1st. */
    data class Day(val title: String, val date: Int?, val isWeekend: Boolean, val isToday: Boolean, val hasEvents: Boolean)
}
