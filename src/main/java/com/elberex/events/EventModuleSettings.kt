package com.elberex.events

/** The events module's settings, read from its defaultSettings. */
class EventModuleSettings(val isCalendarAvailable: Boolean? = null)
