/*
 * Turns an events deeplink into EventsParsedData. It first reads the "events" support module's
 * default settings to learn whether the calendar is available. It then reads up to two path
 * segments in order, as a category and a numeric id. A "calendar" segment anywhere in the URL path
 * selects a calendar mode. Because segments are read one after another through nextSegmentOrNull,
 * the order of those two reads decides which segment is the category and which is the id.
 */
package com.elberex.events.deeplinks

import com.elberex.core.app.BaseApp
import com.elberex.core.module.ModuleSettingsParser
import com.elberex.core.parser.Deeplink
import com.elberex.core.parser.LinkParser
import com.elberex.core.services.configuration.ConfigurationManager
import com.elberex.core.services.configuration.ConfigurationModule
import com.elberex.core.toBoolean
import com.elberex.events.EventModuleSettings

class EventsParser : LinkParser<EventsParsedData> {

    /**
     * @param deeplink parsed deeplink
     * @return event data
     */
    override fun parse(deeplink: Deeplink): EventsParsedData {
        val configuration: ConfigurationModule? = BaseApp.getApplication().assembly
            .getInstance(ConfigurationManager::class.java)
            .getSupportModuleConfiguration("events")
        // The default settings are serialized with the settings parser's gson and read back as
        // EventModuleSettings. A missing configuration or flag leaves a nullable value, which is
        // handed to toBoolean.
        val eventCalendar = configuration?.let {
            with(BaseApp.getApplication().assembly.getInstance(ModuleSettingsParser::class.java)) {
                gson.fromJson(gson.toJson(it.defaultSettings), EventModuleSettings::class.java)?.isCalendarAvailable
            }
        }.toBoolean()
        // With no first segment, only the deeplink is returned, without a category, id or calendar
        // mode.
        val firstPathSegment: String = deeplink.nextSegmentOrNull
            ?: return EventsParsedData(deeplink)
        // Any segment other than "available" or "completed" counts as Assigned, so "foo" gives
        // Assigned.
        val category = when (firstPathSegment) {
            "available" -> EventCategory.Available
            "completed" -> EventCategory.Completed
            else -> EventCategory.Assigned
        }
        // A non-numeric second segment gives a null id.
        val secondPathSegmentAsId: Int? = deeplink.nextSegmentOrNull?.toIntOrNull()
        // This checks the whole path, not only the unread segments. For example,
        // "available/12/calendar" gives Available, id 12, and a calendar mode.
        val calendarType = when (deeplink.url.pathSegments.contains("calendar")) {
            // Disabled, unlike null, marks a calendar that was requested but is not available.
            true -> if (eventCalendar) EventCalendar.Day else EventCalendar.Disabled
            false -> null
        }
        return EventsParsedData(deeplink, category, secondPathSegmentAsId, calendarType)
    }
}
