package com.dormerex.pilotplugin.ui

import com.dormerex.pilotplugin.domain.Verdict

/**
 * The app's colour tokens + verdict mapping, shared by every screen.
 * Colours are raw ARGBs rather than `R.color` entries.
 */
object Ui {
    // Surfaces
    const val BG = 0xFF0E1320.toInt()
    /**
     * Literals with an FF alpha exceed Int.MAX_VALUE, so Kotlin types them as Long; toInt() keeps
     * the low 32 bits, giving the negative Int ARGB that Android colour setters expect.
     */
    const val CARD = 0xFF182033.toInt()
    const val CARD_RAISED = 0xFF212B42.toInt()
    const val LINE = 0xFF2C3650.toInt()

    // Text
    const val TEXT = 0xFFF4F6FB.toInt()
    const val MUTED = 0xFF8A94A6.toInt()

    // Verdict
    const val NEUTRAL = 0xFF5B6675.toInt()
    const val SUCCESS = 0xFF33C377.toInt()
    const val WARNING = 0xFFF79640.toInt()
    const val ERROR = 0xFFF74E4E.toInt()

    // Brand
    const val PRIMARY = 0xFF4264FB.toInt()
    const val PRIMARY_DIM = 0xFF2A3A7A.toInt()

    /** Status colour for a verdict; `null` = no verdict yet (neutral). */
    fun verdictColor(v: Verdict?): Int = when (v) {
        null -> NEUTRAL
        Verdict.GO -> SUCCESS
        Verdict.WARNING -> WARNING
        Verdict.STOP -> ERROR
        // UNKNOWN shares the neutral colour with null, so only the label tells them apart.
        Verdict.UNKNOWN -> NEUTRAL
    }

    fun verdictLabel(v: Verdict?): String = when (v) {
        null -> "Not checked"
        Verdict.GO -> "Clear to Fly"
        Verdict.WARNING -> "Caution"
        Verdict.STOP -> "Do Not Fly"
        Verdict.UNKNOWN -> "Unknown"
    }
}
