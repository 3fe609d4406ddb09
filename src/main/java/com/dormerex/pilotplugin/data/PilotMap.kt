package com.dormerex.pilotplugin.data

import com.dormerex.pilotplugin.domain.LonLat

/**
 * Draws shapes on DJI Pilot's map.
 */
interface PilotMap {
    /** Draw a closed polygon and return the marker id for later removal. */
    suspend fun drawPolygon(name: String, ring: List<LonLat>, color: MapColor): String?

    /** Draw a polyline and return the marker id for later removal. */
    suspend fun drawPolyline(name: String, points: List<LonLat>, color: MapColor): String?

    /** Remove markers by id. */
    suspend fun remove(ids: List<String>)

    /** Remove the markers named with [prefix]. */
    suspend fun removeNamed(prefix: String)

    companion object {
        // Shared marker-name prefix; passing it to removeNamed clears every marker whose name
        // starts with it.
        const val PREFIX = "wilco-plan:"
    }
}
