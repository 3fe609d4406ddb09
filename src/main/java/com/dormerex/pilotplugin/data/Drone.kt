/*
 * One drone offered to the user: server id, display label, detail line.
 */
package com.dormerex.pilotplugin.data

data class Drone(val id: String, val label: String, val detail: String)
