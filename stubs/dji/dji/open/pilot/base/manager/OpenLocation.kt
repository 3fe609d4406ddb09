// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.base.manager

/** A point on Pilot's map. */
class OpenLocation(val latitude: Double, val longitude: Double, val altitude: Double)
