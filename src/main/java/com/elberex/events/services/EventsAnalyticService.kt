/*
 * Records the events screens' analytics events. Each send method writes a fixed event name at info
 * level under the EventsAnalytics tag, where the tests read it back from the log.
 */
package com.elberex.events.services

import android.util.Log

/**
 * Stand-in for the analytics service, which can't be had here: it logs each call under its tag.
 */
class EventsAnalyticService {

    fun sendCalendarClick() = log("calendar_click")

    fun sendSearchClickEvent() = log("search_click")

    fun sendFiltersClick() = log("filters_click")

    fun sendAddToFavoriteEvent() = log("add_to_favorite")

    fun sendParticipateClickEvent() = log("participate_click")

    private fun log(event: String) {
        Log.i(TAG, event)
    }

    companion object {
        const val TAG = "EventsAnalytics"
    }
}
