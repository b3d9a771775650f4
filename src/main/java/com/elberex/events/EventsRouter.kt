/*
 * Builds Forward navigations into the events screens, each with its arguments: the event id for
 * details, and CalendarTab.Day for the calendar.
 */
package com.elberex.events

import com.elberex.common_utils.navigation.Navigation
import com.elberex.events.data.models.CalendarTab
import com.elberex.events.deeplinks.EventCalendar
import com.elberex.events.screens.calendar.EventsCalendarScreen
import com.elberex.events.screens.details.EventDetailsScreen

object EventsRouter {

    fun toEventDetailsScreen(id: Int) =
        Navigation.Forward(EventDetailsScreen::class.java, EventDetailsScreen.Arguments(id))

    /**
     * The calendar opens on today's Day tab; date is the moment it is opened at, in epoch seconds.
     */
    @Suppress("UNUSED_PARAMETER")
    fun toEventCalendarScreen(calendar: EventCalendar, date: Int) =
        Navigation.Forward(EventsCalendarScreen::class.java, EventsCalendarScreen.Arguments(CalendarTab.Day))
}
