package com.dormerex.pilotplugin.ui

import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** One row in the plan listing, with its survey. */
data class PlanRow(
    val id: String,
    val title: String,
    val start: Instant,
    val end: Instant,
    val survey: JsonObject,
)
