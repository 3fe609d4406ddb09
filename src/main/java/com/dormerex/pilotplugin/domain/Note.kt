package com.dormerex.pilotplugin.domain

/**
 * A titled note.
 */
data class Note(
    val title: String,
    val note: String,
)
