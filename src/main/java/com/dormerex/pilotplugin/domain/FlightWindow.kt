package com.dormerex.pilotplugin.domain

import java.time.Instant

/** When a mission flies: from [start] to [end]. */
data class FlightWindow(val start: Instant, val end: Instant)
