/*
 * Formats a check window as the start day and time, a dash, then the end time. The end day is
 * repeated only when the end falls on a different local date.
 */
package com.dormerex.pilotplugin.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Short label for a check window, naming today and tomorrow by word. */
object WindowLabel {
    private val HM = DateTimeFormatter.ofPattern("HH:mm")
    private val DAY = DateTimeFormatter.ofPattern("EEE MMM d", Locale.US)

    fun of(start: Instant, end: Instant, today: LocalDate, zone: ZoneId): String {
        val s = start.atZone(zone)
        val e = end.atZone(zone)
        // For example, 23:00 today to 01:00 the next day gives "Today 23:00 – Tomorrow 01:00".
        val endText = if (e.toLocalDate() == s.toLocalDate()) {
            e.format(HM)
        } else {
            "${dayLabel(today, e)} ${e.format(HM)}"
        }
        return "${dayLabel(today, s)} ${s.format(HM)} – $endText"
    }

    private fun dayLabel(today: LocalDate, dt: ZonedDateTime): String {
        // Any date other than today or tomorrow, including yesterday, is shown as weekday, month
        // and day.
        return when (dt.toLocalDate()) {
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> dt.format(DAY)
        }
    }
}
