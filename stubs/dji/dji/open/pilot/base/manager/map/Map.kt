// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.base.manager.map

import dji.open.pilot.base.manager.OpenLocation
import java.util.UUID

enum class MapDrawerType { POLYGON, POLYLINE }

class MapPolygonOptions {
    var points: MutableList<OpenLocation> = mutableListOf()
    var width = 0f
    var strokeColor = 0
    var fillColor = 0
    var visible = false
}

class MapPolylineOptions {
    var points: MutableList<OpenLocation> = mutableListOf()
    var width = 0f
    var color = 0
}

/** One shape on Pilot's map; each has its own id. */
class MapWidget {
    val id: String = UUID.randomUUID().toString()
    var drawerType: MapDrawerType? = null
    var name: String? = null
    var polygonOptions: MapPolygonOptions? = null
    var polylineOptions: MapPolylineOptions? = null
}

/** Pilot's map: its centre, once the map is ready. */
class MapState(val center: OpenLocation?, val isMapReady: Boolean)

fun interface IMapStateListener {
    fun onMapStateChanged(state: MapState)
}
