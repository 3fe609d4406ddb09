package com.dormerex.pilotplugin.ui

import com.dormerex.pilotplugin.domain.CheckRequest
import com.dormerex.pilotplugin.domain.CheckResult
import com.dormerex.pilotplugin.domain.LonLat
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** A linked plan with its last check; centre defaults to null. */
data class LinkedPlan(
    val id: String,
    val title: String,
    val survey: JsonObject,
    val request: CheckRequest,
    val result: CheckResult?,
    val error: String?,
    val checkedAt: Instant?,
    val shapeIds: List<String>,
    val centre: LonLat? = null,
)
