package com.dormerex.pilotplugin.domain

/** Closed 64-vertex ring approximating a circle around a centre. */
object CircleRing {
    /**
     * This returns 65 points, because the first vertex is repeated at the end.
     */
    fun of(centre: LonLat, radiusM: Double): List<LonLat> =
        ringAround(centre, radiusM, vertices = 64)
}
