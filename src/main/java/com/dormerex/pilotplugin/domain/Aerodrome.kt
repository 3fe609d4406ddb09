/*
 * Holds an aerodrome's name and ICAO code, with a position that may be null.
 */
package com.dormerex.pilotplugin.domain

data class Aerodrome(val name: String, val icao: String, val position: LonLat?)
