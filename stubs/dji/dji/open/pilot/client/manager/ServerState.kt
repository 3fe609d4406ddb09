// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.client.manager

/** The plug-in's link to DJI Pilot. */
enum class ServerState { UNINITIALIZED, CONNECTED }
