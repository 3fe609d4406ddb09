/*
 * Turns one check_point JSON object into an immutable CheckResult. Its single entry point, parse,
 * maps the numeric fly_status onto a Verdict, copies the flags and air status, and converts each
 * nested array into domain values. All fields are read through the number, text, bool and objects
 * helpers on JsonObject.
 */
package com.dormerex.pilotplugin.domain

import kotlinx.serialization.json.JsonObject

/** Parsed from a check_point response. */
data class CheckResult(
    val verdict: Verdict,
    val controlled: Boolean,
    val airStatus: String?,
    val notes: List<Note>,
    val airspaces: List<Airspace>,
    val aerodromes: List<Aerodrome>,
    val notams: List<Notam>,
    val navCanadaRequired: Boolean,
) {
    companion object {
        fun parse(data: JsonObject): CheckResult {
            // Codes 0, 1 and 2 map to GO, WARNING and STOP; a missing field or any other code
            // yields UNKNOWN.
            val verdict = when (data.number("fly_status")?.toInt()) {
                0 -> Verdict.GO
                1 -> Verdict.WARNING
                2 -> Verdict.STOP
                else -> Verdict.UNKNOWN
            }
            return CheckResult(
                verdict = verdict,
                controlled = data.bool("controlled"),
                airStatus = data.text("air_status"),
                notes = data.objects("notes").map {
                    // An absent title or note becomes an empty string, so Note always receives
                    // non-null text.
                    Note(it.text("title").orEmpty(), it.text("note").orEmpty())
                },
                airspaces = data.objects("airspaces").map {
                    Airspace(
                        name = it.text("NAME").orEmpty(),
                        cls = it.text("CLASS").orEmpty(),
                        floor = it.text("FLOOR").orEmpty(),
                        ceiling = it.text("CEILING").orEmpty(),
                        agency = it.text("CONTROLLING_AGENCY").orEmpty(),
                    )
                },
                aerodromes = data.objects("aerodromes").map {
                    val lat = it.number("LATITUDE")
                    val lon = it.number("LONGITUDE")
                    // The ICAO code prefers the "id" key and falls back to "ICAO". Position stays
                    // null unless both coordinates are present, and LonLat takes longitude first.
                    Aerodrome(
                        name = it.text("NAME").orEmpty(),
                        icao = it.text("id") ?: it.text("ICAO").orEmpty(),
                        position = if (lat != null && lon != null) LonLat(lon, lat) else null,
                    )
                },
                notams = data.objects("intersecting_notams").map { Notam.parse(it) },
                navCanadaRequired = data.bool("nav_canada_authorization_required"),
            )
        }
    }
}
