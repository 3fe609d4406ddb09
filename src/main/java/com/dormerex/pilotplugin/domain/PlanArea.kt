package com.dormerex.pilotplugin.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The operational area of a site. This type normalises the survey geometry so
 * callers never switch on the wire's `polygon_type` number.
 *
 *  - [Circle] — any `polygon_type` other than 1 or 2. A radius around a
 *    centre point.
 *  - [Polygon] — `polygon_type` 1. Vertices.
 *  - [Path]    — `polygon_type` 2. Ordered route points.
 *  - [Unsupported] — geometry that can't be built; [reason] says why.
 */
sealed class PlanArea {

    data class Circle(val centre: LonLat, val radiusM: Double) : PlanArea()

    data class Polygon(val ring: List<LonLat>) : PlanArea()

    data class Path(val points: List<LonLat>) : PlanArea()

    data class Unsupported(val reason: String) : PlanArea()

    companion object {
        private const val METRES_PER_NM = 1852.0

        /** Build the geometry from a survey object. */
        fun fromSurvey(survey: JsonObject): PlanArea = when (survey.number("polygon_type")?.toInt() ?: 0) {
            // Polygon vertices are taken as given, with no minimum count.
            1 -> Polygon(survey.coords())
            2 -> {
                val pts = survey.coords()
                // A path needs at least 3 points; fewer gives Unsupported rather than throwing.
                if (pts.size >= 3) Path(pts) else Unsupported("path has fewer than 3 points")
            }

            else -> circle(survey) // any other type is treated as a circle
        }

        private fun circle(survey: JsonObject): PlanArea {
            val lat = survey.number("latitude") ?: return Unsupported("missing centre")
            val lon = survey.number("longitude") ?: return Unsupported("missing centre")
            var radius = survey.number("operationradius") ?: return Unsupported("missing radius")
            // A missing unit means metres. "nm" converts at 1852 m each, so 2 nm becomes 3704 m.
            // Any other spelling, including "NM", is Unsupported.
            when (val unit = survey.text("radiusunit") ?: "m") {
                "m" -> Unit
                "nm" -> radius *= METRES_PER_NM
                else -> return Unsupported("radius unit $unit")
            }
            // LonLat takes longitude first, the reverse of the read order above.
            return Circle(LonLat(lon, lat), radius)
        }

        // Tolerate numbers and numeric strings; null if absent/non-numeric.
        private fun JsonObject.number(key: String): Double? {
            val p = this[key] as? JsonPrimitive ?: return null
            // A quoted value like "12.5" is accepted through its content. JsonNull or non-numeric
            // text gives null.
            return p.doubleOrNull ?: p.intOrNull?.toDouble() ?: p.content.toDoubleOrNull()
        }

        /**
         * Only string primitives count; a numeric value here returns null.
         */
        private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        // [[lon, lat], …] → vertices.
        private fun JsonObject.coords(): List<LonLat> = ((this["polygon_coords"] as? JsonArray).orEmpty()).map { pair ->
            val a = pair.jsonArray
            // Each pair is read as [lon, lat]. A malformed entry throws instead of being skipped.
            LonLat(a[0].jsonPrimitive.content.toDouble(), a[1].jsonPrimitive.content.toDouble())
        }
    }
}
