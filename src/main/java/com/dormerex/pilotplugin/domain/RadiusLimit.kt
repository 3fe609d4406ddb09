package com.dormerex.pilotplugin.domain

/** Message for a radius outside the allowed range, or null when it is valid. */
object RadiusLimit {
    fun violation(radius: Double, unit: String): String? = when {
        radius <= 0 -> "Radius must be greater than 0"
        // Both limits are exclusive and equal, since 30 × 1852 = 55,560 m. Any other unit is
        // checked only for being positive.
        unit == "m" && radius >= 55560 -> "Radius must be under 55,560 m"
        unit == "nm" && radius >= 30 -> "Radius must be under 30 nm"
        else -> null
    }
}
