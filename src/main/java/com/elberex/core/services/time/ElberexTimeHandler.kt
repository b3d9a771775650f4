/*
 * Turns epoch seconds into text, with a new SimpleDateFormat for each call.
 */
package com.elberex.core.services.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Seconds are widened to Long before being multiplied by 1000, so large values do not overflow
 * Int; e.g. 3600 gives 3600000 ms.
 */
class ElberexTimeHandler {

    /**
     * Formats epoch seconds in the device's time zone, e.g. "HH:mm".
     */
    fun format(seconds: Int, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(seconds * 1000L))

    /** An event's date and time span, e.g. "16 Dec 2026, 10:00–12:00". */
    fun formatPeriod(start: Int, end: Int) = "${format(start, "d MMM yyyy, HH:mm")}–${format(end, "HH:mm")}"
}
