package com.dormerex.pilotplugin.domain

/**
 * Human-readable DJI product name from a product type enum name. Known words come from a small
 * table; any other word is kept as is when it contains a digit, otherwise it is title-cased
 * (DJI_MINI_4_PRO → "DJI Mini 4 Pro"). Matrice 4 series products with a known camera type are
 * named after that camera type (M4T → "DJI Matrice 4T").
 */
object AircraftName {
    private val words = mapOf(
        "DJI" to "DJI",
        "MATRICE" to "Matrice",
        "SERIES" to "Series",
        "PRO" to "Pro",
        "MINI" to "Mini",
    )

    /**
     * These values, like null, make of() return null. An empty string counts as no product.
     */
    private val none = setOf("UNRECOGNIZED", "UNKNOWN", "")

    // Matrice 4 camera types that name the concrete model.
    private val matrice4CameraSuffixes = setOf("M4E", "M4T", "M4D", "M4TD")

    fun of(productType: String?, cameraType: String? = null): String? {
        if (productType == null || productType in none) return null
        // A Matrice 4 product whose camera type is outside the set falls through to the
        // word-by-word naming below.
        if (productType.startsWith("DJI_MATRICE_4") && cameraType in matrice4CameraSuffixes) {
            // The set holds no null, so cameraType is non-null here. For example, M4TD gives "DJI
            // Matrice 4TD".
            return "DJI Matrice ${cameraType!!.removePrefix("M")}"
        }
        return productType.split('_').joinToString(" ") { w ->
            words[w] ?: when {
                // Words with a digit, such as "4" or "M4", are kept unchanged because title-casing
                // would alter them.
                w.any(Char::isDigit) -> w
                else -> w.lowercase().replaceFirstChar { it.uppercase() }
            }
        }
    }
}
