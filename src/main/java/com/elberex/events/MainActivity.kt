/*
 * On creation, opens the events home on the tab picked by the link's category. It then pushes the
 * linked event's details and the Day calendar when the link asks for them, so back returns towards
 * home.
 */
package com.elberex.events

import android.os.Bundle
import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.ScreenActivity
import com.elberex.core.parser.Deeplink
import com.elberex.core.services.configuration.ConfigurationManager
import com.elberex.events.data.models.EventTab
import com.elberex.events.deeplinks.EventCalendar
import com.elberex.events.deeplinks.EventCategory
import com.elberex.events.deeplinks.EventsParser
import com.elberex.events.screens.home.EventsHomeScreen

/**
 * Opens the events home, and over it what an events deeplink points to: an event's details or the
 * calendar.
 */
class MainActivity : ScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The events module's configuration comes from the shared ConfigurationManager and is
        // given to every screen opened here.
        val module = BaseApp.getApplication().assembly.getInstance(ConfigurationManager::class.java)
            .getSupportModuleConfiguration("events")!!
        val link = intent.data?.let { EventsParser().parse(Deeplink(it)) }
        val tab = when (link?.category) {
            EventCategory.Available -> EventTab.Available
            EventCategory.Completed -> EventTab.Completed
            else -> EventTab.Assigned
        }
        // Home is opened first, since a forward navigation takes its module from the top screen.
        open(EventsHomeScreen::class.java, EventsHomeScreen.Arguments(tab), module)
        link?.id?.let { navigate(EventsRouter.toEventDetailsScreen(it)) }
        if (link?.calendar == EventCalendar.Day) {
            navigate(EventsRouter.toEventCalendarScreen(EventCalendar.Day, (System.currentTimeMillis() / 1000).toInt()))
        }
    }
}
