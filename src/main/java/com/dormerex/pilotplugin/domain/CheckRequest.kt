package com.dormerex.pilotplugin.domain

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray

/**
 * One evaluator request: a server path + body + the flight window + a lazily computed content
 * hash of the body.
 *
 * Wire format: /api/3/surveys/areaCalculation (circle: latitude, longitude, operationradius,
 * radiusunit, polygon_type 0, + common fields) and /api/3/surveys/areaCalculationCoords (coords
 * in [lon,lat] order, + polygon_type 1 for a polygon or 2 for a path, + common fields). Common
 * fields: drone_id, flight_mission_type, operationaltitude, mission_start_ms, mission_end_ms,
 * pilot_id. The body is flat and its keys are sorted.
 *
 * An [PlanArea.Unsupported] plan has no evaluable shape, so [forPlan] returns null for it.
 */
class CheckRequest private constructor(
    /** Server path, e.g. "/api/3/surveys/areaCalculationCoords". */
    val path: String,
    val body: JsonObject,
    val window: FlightWindow,
) {
    /** Stable content hash (hex SHA-256 over the sorted-key body). */
    val hash: String by lazy {
        // The hash covers the serialized key order. buildCommon's sorted map makes equal bodies
        // hash equally. Each byte gives two lowercase hex digits, so 32 bytes give 64 characters.
        MessageDigest.getInstance("SHA-256")
            .digest(Json.encodeToString(JsonObject.serializer(), body).toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val CIRCLE_PATH = "/api/3/surveys/areaCalculation"
        private const val COORDS_PATH = "/api/3/surveys/areaCalculationCoords"

        /**
         * A live quick-fly check, built through the same area→shape mapping as [forPlan] with
         * flight_mission_type 0. An unsupported area is an error here.
         */
        fun quick(area: PlanArea, altitudeFt: Int, window: FlightWindow, pilotId: String, droneId: String): CheckRequest =
            build(area, altitudeFt, QuickPlanDefaults.FLIGHT_MISSION_TYPE_VLOS, window, pilotId, droneId)
                ?: error("quick plans are never Unsupported")

        /**
         * Maps a survey to a request, or null when it lacks a start or end time or has no
         * evaluable shape. Altitude defaults to 200, the mission type to 0, and missing
         * pilot/drone ids to "".
         */
        fun forPlan(survey: JsonObject): CheckRequest? {
            // A survey with a missing or unparseable start or end produces no request.
            val start = survey.instant("start") ?: return null
            val end = survey.instant("end") ?: return null
            val area = PlanArea.fromSurvey(survey)
            // toInt truncates, so 150.9 becomes 150. A missing or non-numeric altitude falls back
            // to 200.
            val alt = survey.number("operationaltitude")?.toInt() ?: 200
            val mission = survey.number("flight_mission_type")?.toInt() ?: 0
            val window = FlightWindow(start, end)
            // Missing ids are sent as empty strings rather than omitted, so every body carries the
            // same common keys.
            val pilot = survey.text("pilot_id") ?: ""
            val drone = survey.text("drone_id") ?: ""
            return build(area, alt, mission, window, pilot, drone)
        }

        /** The fields every evaluable shape shares, merged with the shape's own fields. */
        private fun buildCommon(
            drone: String,
            mission: Int,
            window: FlightWindow,
            altitudeFt: Int,
            pilot: String,
            shape: Map<String, JsonElement>,
        ): JsonObject = JsonObject(
            (shape + mapOf(
                "drone_id" to JsonPrimitive(drone),
                "flight_mission_type" to JsonPrimitive(mission),
                "mission_end_ms" to JsonPrimitive(window.end.toEpochMilli()),
                "mission_start_ms" to JsonPrimitive(window.start.toEpochMilli()),
                "operationaltitude" to JsonPrimitive(altitudeFt),
                "pilot_id" to JsonPrimitive(pilot),
            )).toSortedMap(),
        )

        /**
         * This returns null only for Unsupported. quick relies on that to throw and forPlan to
         * return null.
         */
        private fun build(
            area: PlanArea,
            altitudeFt: Int,
            mission: Int,
            window: FlightWindow,
            pilot: String,
            drone: String,
        ): CheckRequest? {
            return when (area) {
                is PlanArea.Circle -> {
                    // radiusunit "m" declares that radiusM is sent in metres.
                    val shape = buildCommon(
                        drone, mission, window, altitudeFt, pilot,
                        mapOf(
                            "latitude" to JsonPrimitive(area.centre.lat),
                            "longitude" to JsonPrimitive(area.centre.lon),
                            "operationradius" to JsonPrimitive(area.radiusM),
                            "polygon_type" to JsonPrimitive(0),
                            "radiusunit" to JsonPrimitive("m"),
                        ),
                    )
                    CheckRequest(CIRCLE_PATH, shape, window)
                }
                is PlanArea.Polygon -> {
                    // The ring is sent point by point as given, with no closing point added.
                    val shape = buildCommon(
                        drone, mission, window, altitudeFt, pilot,
                        mapOf(
                            "coords" to coordsJson(area.ring),
                            "polygon_type" to JsonPrimitive(1),
                        ),
                    )
                    CheckRequest(COORDS_PATH, shape, window)
                }
                is PlanArea.Path -> {
                    val shape = buildCommon(
                        drone, mission, window, altitudeFt, pilot,
                        mapOf(
                            "coords" to coordsJson(area.points),
                            "polygon_type" to JsonPrimitive(2),
                        ),
                    )
                    CheckRequest(COORDS_PATH, shape, window)
                }
                is PlanArea.Unsupported -> null
            }
        }

        /**
         * Each point becomes a two-element [lon, lat] array. This order is longitude first, the
         * reverse of the circle's latitude/longitude fields.
         */
        private fun coordsJson(points: List<LonLat>): JsonArray = buildJsonArray {
            for (p in points) add(buildJsonArray { add(JsonPrimitive(p.lon)); add(JsonPrimitive(p.lat)) })
        }
    }
}
