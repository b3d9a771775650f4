/*
 * Sets up the events home pager. Each EventTab is paired with its title string, and each pair
 * becomes a tab that shows EventsListScreen with that tab in its Arguments.
 */
package com.elberex.events.screens.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elberex.core.experemental.screens.ElberexPagerScreen
import com.elberex.events.R
import com.elberex.events.data.models.EventTab
import com.elberex.events.screens.home.list.EventsListScreen
import com.elberex.screens.ScreenArguments

/**
 * The events home: a tab of events for Assigned, Available and Completed, opened on the tab of
 * its Arguments.
 */
class EventsHomeScreen : ElberexPagerScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.screen_events_home, container, false)

    override fun onCreate() {
        super.onCreate()
        val tabs = listOf(
            EventTab.Assigned to R.string.events_tab_assigned,
            EventTab.Available to R.string.events_tab_available,
            EventTab.Completed to R.string.events_tab_completed
        )
        setTabs(tabs.map { (tab, name) ->
            createTab(context.getString(name), EventsListScreen::class.java, EventsListScreen.Arguments(tab))
        })
        // Without Arguments, or with a tab that is not in the list, indexOfFirst returns -1 and
        // coerceAtLeast turns it into 0, the Assigned tab. The false switches tabs without the
        // scroll animation.
        pager.setCurrentItem(tabs.indexOfFirst { it.first == (arguments as? Arguments)?.tab }.coerceAtLeast(0), false)
    }

    class Arguments(val tab: EventTab) : ScreenArguments
}
