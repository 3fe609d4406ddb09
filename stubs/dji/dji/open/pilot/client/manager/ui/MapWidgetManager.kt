// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.client.manager.ui

import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.IMapStateListener
import dji.open.pilot.base.manager.map.MapDrawerType
import dji.open.pilot.base.manager.map.MapState
import dji.open.pilot.base.manager.map.MapWidget
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJICommonError

/** DJI Pilot's map: the shapes the plug-in drew on it, and where the map view is. */
class MapWidgetManager private constructor() {
    private val widgets = LinkedHashMap<String, MapWidget>()
    private val stateListeners = mutableListOf<IMapStateListener>()
    private var state: MapState? = null

    /** The shapes on the map, in the order they were added. */
    @get:Synchronized
    val mapWidgets: List<MapWidget> get() = widgets.values.toList()

    /** A polygon needs three points and a polyline two, each with its options; else Pilot refuses it. */
    fun addMapWidget(widget: MapWidget, callback: CommonCallbacks.CompletionCallback) {
        val points = when (widget.drawerType) {
            MapDrawerType.POLYGON -> widget.polygonOptions?.points?.size?.takeIf { it >= 3 }
            MapDrawerType.POLYLINE -> widget.polylineOptions?.points?.size?.takeIf { it >= 2 }
            null -> null
        }
        if (points == null) return callback.onFailure(DJICommonError("invalid map widget ${widget.name}"))
        synchronized(this) { widgets[widget.id] = widget }
        callback.onSuccess()
    }

    fun removeMapWidgetsByIds(ids: List<String>, callback: CommonCallbacks.CompletionCallback) {
        synchronized(this) { ids.forEach { widgets.remove(it) } }
        callback.onSuccess()
    }

    fun queryMapWidgets(callback: CommonCallbacks.CompletionCallbackWithParam<List<MapWidget>>) {
        callback.onSuccess(mapWidgets)
    }

    /** The listener hears the map's state now, if Pilot has told one, and at each change. */
    fun addMapStateListener(listener: IMapStateListener) {
        val now = synchronized(this) { stateListeners.add(listener); state }
        now?.let(listener::onMapStateChanged)
    }

    /** Pilot's user moves the map, or the map becomes ready. */
    fun setMapState(center: OpenLocation?, ready: Boolean) {
        val next = MapState(center, ready)
        val listeners = synchronized(this) { state = next; stateListeners.toList() }
        listeners.forEach { it.onMapStateChanged(next) }
    }

    companion object {
        private val instance = MapWidgetManager()
        @JvmStatic fun getInstance() = instance
    }
}
