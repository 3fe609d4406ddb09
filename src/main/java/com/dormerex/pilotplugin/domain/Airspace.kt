/*
 * Holds an airspace's name, cls, floor, ceiling and agency, each kept as a plain string.
 */
package com.dormerex.pilotplugin.domain

data class Airspace(val name: String, val cls: String, val floor: String, val ceiling: String, val agency: String)
