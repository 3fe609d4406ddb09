/*
 * Holds a point as longitude then latitude, both in degrees.
 */
package com.dormerex.pilotplugin.domain

data class LonLat(val lon: Double, val lat: Double)
