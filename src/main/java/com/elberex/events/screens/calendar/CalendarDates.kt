/*
 * Converts between a LocalDate and Int epoch seconds at the start of that day. Converting the
 * seconds back gives the same date.
 */
package com.elberex.events.screens.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Dates of the calendar, in the device's time zone; the app passes moments as epoch seconds.

internal fun LocalDate.toSeconds() = atStartOfDay(ZoneId.systemDefault()).toEpochSecond().toInt()

internal fun Int.toLocalDate(): LocalDate = Instant.ofEpochSecond(toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
