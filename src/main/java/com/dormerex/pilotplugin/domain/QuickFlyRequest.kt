/*
 * Turns a finished check into the JSON body for a Quick Fly submission. It copies the checked
 * request's window, pilot, drone and area fields and adds the result's airspace flags. It returns
 * null unless the state holds a request and a result, the phase is DONE, and the stored hash
 * equals the current request's hash. Each window time is sent twice: as UTC wire text and as a
 * label in the given zone.
 */
package com.dormerex.pilotplugin.domain

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Builds the Quick Fly body from a finished check, or null when there is none to reuse. */
object QuickFlyRequest {
    /**
     * The today argument is used only for the title, which is "Mission " followed by the date's
     * ISO text.
     */
    fun build(state: CheckState, current: CheckRequest, today: LocalDate, zone: ZoneId): JsonObject? {
        // Only a finished check whose request still matches the current one is reused.
        val request = state.request ?: return null
        val result = state.result ?: return null
        // A hash mismatch means the inputs have changed since the check ran, so the stored result
        // does not describe the current request.
        if (state.phase != CheckPhase.DONE || request.hash != current.hash) return null
        val body = request.body
        return buildJsonObject {
            put("title", "Mission $today")
            put("start", QuickPlanDefaults.wireTime(request.window.start))
            put("startLocal", QuickPlanDefaults.localLabel(request.window.start, zone))
            put("end", QuickPlanDefaults.wireTime(request.window.end))
            put("endLocal", QuickPlanDefaults.localLabel(request.window.end, zone))
            // Each !! throws a NullPointerException when the stored body lacks that key.
            put("pilot_id", body["pilot_id"]!!)
            put("drone_id", body["drone_id"]!!)
            put("flight_mission_type", body["flight_mission_type"]!!)
            put("operationaltitude", body["operationaltitude"]!!)
            put("polygon_type", body["polygon_type"]!!)
            // Type 0 is a circle sent by centre and radius with an empty coordinate list. Any
            // other type sends the polygon's own coordinates, with its centroid as the centre.
            if (body["polygon_type"]!!.jsonPrimitive.int == 0) {
                put("latitude", body["latitude"]!!)
                put("longitude", body["longitude"]!!)
                put("operationradius", body["operationradius"]!!)
                put("radiusunit", body["radiusunit"]!!)
                put("polygon_coords", JsonArray(emptyList()))
            } else {
                val coords = body["coords"]!!.jsonArray
                val centre = PolygonEdit.centroid(
                    coords.map { LonLat(it.jsonArray[0].jsonPrimitive.double, it.jsonArray[1].jsonPrimitive.double) },
                )
                put("latitude", centre.lat)
                put("longitude", centre.lon)
                put("polygon_coords", coords)
            }
            put("controlled", result.controlled)
            // When the result has no air status, the key is left out rather than sent as null.
            result.airStatus?.let { put("air_status", it) }
            put("nav_canada_authorization_required", result.navCanadaRequired)
            put("mobile", true)
        }
    }
}
