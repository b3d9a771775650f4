/*
 * Holds what a parsed events deeplink selects: a category, an event id and a calendar mode. Each
 * is null when the link does not set it, and the link itself is kept.
 */
package com.elberex.events.deeplinks

import com.elberex.core.parser.Deeplink

sealed class EventCategory {
    object Assigned : EventCategory()
    object Available : EventCategory()
    object Completed : EventCategory()
}

sealed class EventCalendar {
    object Day : EventCalendar()
    object Disabled : EventCalendar()
}

class EventsParsedData(
    val deeplink: Deeplink,
    val category: EventCategory? = null,
    val id: Int? = null,
    val calendar: EventCalendar? = null
)
