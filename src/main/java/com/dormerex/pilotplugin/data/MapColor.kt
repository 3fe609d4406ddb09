package com.dormerex.pilotplugin.data

/**
 * Map drawing palette. Each entry is the STROKE; the fill is the same hue at
 * ~25% alpha.
 */
enum class MapColor { GREEN, AMBER, RED, BLUE }
