package com.dormerex.pilotplugin.ui

import com.dormerex.pilotplugin.domain.CheckState
import com.dormerex.pilotplugin.domain.FlightWindow
import com.dormerex.pilotplugin.domain.LonLat
import com.dormerex.pilotplugin.domain.QuickPlanDefaults

/** Pure state model for the Quick Plan screen — no Android types. */
data class QuickPlanState(
    val centre: LonLat? = null,
    val radiusM: Double = QuickPlanDefaults.RADIUS_M,
    val corners: List<LonLat>? = null,
    val droneId: String? = null,
    val window: FlightWindow? = null,
    val check: CheckState = CheckState(),
    val message: String? = null,
    val creating: Boolean = false,
    /** Plan id of a freshly-created plan; null until one exists. */
    val createdPlanId: String? = null,
)
