package com.dormerex.pilotplugin.domain

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object QuickPlanDefaults {
    const val RADIUS_M = 100.0
    const val ALTITUDE_FT = 200
    const val FLIGHT_MISSION_TYPE_VLOS = 0

    /**
     * The literal 'Z' is only correct because the formatter is pinned to UTC.
     */
    private val WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val LOCAL = DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm a", Locale.US)

    /** +30-minute start, +2h duration; moved to the next local midnight when it would reach it. */
    fun window(now: Instant, zone: ZoneId): FlightWindow {
        val local = now.atZone(zone)
        val nominalStart = local.plusMinutes(30)
        val nominalEnd = local.plusMinutes(150)
        val midnight = local.toLocalDate().plusDays(1).atStartOfDay(zone)
        // An end at or past midnight, to the millisecond, moves the whole window. For example, at
        // 22:00 the nominal end is 00:30, so the window becomes 00:00–02:00 and drops the
        // 30-minute lead.
        return if (nominalEnd.isAfter(midnight.minusNanos(1_000_000))) {
            FlightWindow(midnight.toInstant(), midnight.plusHours(2).toInstant())
        } else {
            FlightWindow(nominalStart.toInstant(), nominalEnd.toInstant())
        }
    }

    /** Millisecond-precision UTC instant as Quick Fly sends it. */
    fun wireTime(instant: Instant): String = WIRE.format(instant)

    /** Long US-style date and time label in the given zone. */
    fun localLabel(instant: Instant, zone: ZoneId): String = LOCAL.format(instant.atZone(zone))
}
