package com.dormerex.pilotplugin.domain

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal const val M_PER_DEG_LAT = 110_574.0
internal const val M_PER_DEG_LON_AT_EQUATOR = 111_320.0

/** A closed ring approximating a circle of [radiusM] metres around [centre], built by
 *  local degree-per-metre scales. */
fun ringAround(centre: LonLat, radiusM: Double, vertices: Int): List<LonLat> {
    // Degrees of longitude shrink with cos(lat). At 60° latitude, dLon is twice its equatorial
    // value. Near the poles it grows without bound.
    val dLon = radiusM / (cos(centre.lat * PI / 180) * M_PER_DEG_LON_AT_EQUATOR)
    val dLat = radiusM / M_PER_DEG_LAT
    val ring = (0 until vertices).map { i ->
        val theta = i.toDouble() / vertices * 2 * PI
        LonLat(centre.lon + cos(theta) * dLon, centre.lat + sin(theta) * dLat)
    }
    // vertices must be positive, because first() throws on an empty list.
    return ring + ring.first() // closed: first == last
}
