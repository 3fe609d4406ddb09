/*
 * Builds a Notam from a JSON document's "properties" object, turning validity strings into
 * instants and a pair of flight-level numbers into one range label.
 */
package com.dormerex.pilotplugin.domain

import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * One NOTAM: where it applies, when it is valid, which flight levels it
 * covers, and the verbatim NOTAM text.
 */
data class Notam(
    val location: String,
    val start: Instant?,
    val end: Instant?,
    val levels: String?,
    val raw: String,
) {
    companion object {
        fun parse(doc: JsonObject): Notam {
            // A missing or non-object "properties" becomes an empty object, so the fields fall
            // back to empty text or null instead of throwing.
            val p = doc["properties"] as? JsonObject ?: JsonObject(emptyMap())
            val lowerFl = p.number("lower_fl")?.toInt()
            // Levels appear only when both bounds exist; for example, 50.0 and 245.0 truncate to
            // 50 and 245 and format as "FL050–FL245".
            val upperFl = p.number("upper_fl")?.toInt()
            // A validity string that Instant.parse rejects becomes null rather than failing the
            // whole NOTAM.
            return Notam(
                location = p.text("location").orEmpty(),
                start = p.text("start_validity")?.let { runCatching { Instant.parse(it) }.getOrNull() },
                end = p.text("end_validity")?.let { runCatching { Instant.parse(it) }.getOrNull() },
                levels = if (lowerFl != null && upperFl != null) "FL%03d–FL%03d".format(lowerFl, upperFl) else null,
                raw = p.text("raw").orEmpty(),
            )
        }
    }
}
