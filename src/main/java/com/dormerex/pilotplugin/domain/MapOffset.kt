package com.dormerex.pilotplugin.domain

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * "How far + which way" from the user's current map view to the checked area, as a
 * compass-bearing string ("612 km SW"). Pure.
 *
 * The bearing is the initial great-circle bearing from the view to the area.
 */
object MapOffset {
    private const val EARTH_M = 6_371_000.0
    private const val NEAR_M = 2_000.0 // closer than this: no hint
    private val COMPASS = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    /** null when [view] is null, a coordinate isn't finite, or the view is within
     *  [NEAR_M] of the area; else "612 km SW". */
    fun hint(view: LonLat?, area: LonLat): String? {
        if (view == null ||
            listOf(view.lat, view.lon, area.lat, area.lon).any { it.isInfinite() || it.isNaN() }
        ) return null
        val lat1 = Math.toRadians(view.lat)
        val lat2 = Math.toRadians(area.lat)
        val dLon = Math.toRadians(area.lon - view.lon)

        // Haversine distance view → area.
        val a = sin((lat2 - lat1) / 2).let { it * it } +
            cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        // Clamping a to [0, 1] keeps rounding error from making sqrt(1 - a) or sqrt(a) NaN.
        val meters = EARTH_M * 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt(1 - a.coerceIn(0.0, 1.0)))
        if (meters < NEAR_M) return null

        // Initial great-circle bearing view → area, mapped onto an 8-point compass.
        val bearing = Math.toDegrees(
            atan2(
                sin(dLon) * cos(lat2),
                cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon),
            ),
        )
        // atan2 gives -180..180 degrees, and the modulo brings that to 0..360. Adding 22.5 centres
        // each 45° sector on its point. For example, 350° gives 372.5 / 45 = 8, and 8 % 8 = 0,
        // which is "N". 200° gives 4, which is "S".
        val directionIndex = (((bearing + 360) % 360 + 22.5) / 45).toInt() % 8
        // Distances are rounded, so 612,400 m shows as 612 km and 2,400 m shows as 2 km.
        val km = (meters / 1000).roundToInt()
        return "$km km ${COMPASS[directionIndex]}"
    }
}
