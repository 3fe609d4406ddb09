/*
 * Draws named polygon and polyline overlays on the controller map and removes them, either by id
 * or by name prefix. Every operation first waits for the server state flow to report CONNECTED. It
 * then wraps the manager's callback API in a suspend call with a timeout. A disconnect, a failure
 * or a timeout becomes a null result or a silent return, never an exception. removeNamed queries
 * all widgets and passes the matching ids to remove.
 */
package com.dormerex.pilotplugin.data

import android.util.Log

import com.dormerex.pilotplugin.domain.LonLat

import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapDrawerType
import dji.open.pilot.base.manager.map.MapPolygonOptions
import dji.open.pilot.base.manager.map.MapPolylineOptions
import dji.open.pilot.base.manager.map.MapWidget
import dji.open.pilot.client.manager.ServerState
import dji.open.pilot.client.manager.ui.MapWidgetManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Draws overlays on the controller's map widget through PilotSDK's
 * [MapWidgetManager].
 */
class DjiPilotMap : PilotMap {

    override suspend fun drawPolygon(
        name: String,
        ring: List<LonLat>,
        color: MapColor,
    ): String? {
        val widget = MapWidget().apply {
            drawerType = MapDrawerType.POLYGON
            this.name = name
            polygonOptions = MapPolygonOptions().apply {
                // Each vertex is passed latitude first, then longitude, with altitude 0, in the
                // same order as the ring.
                points = ring.map { OpenLocation(it.lat, it.lon, 0.0) }.toMutableList()
                width = 6f
                strokeColor = color.stroke
                fillColor = color.fill
                visible = true
            }
        }
        return add(widget)
    }

    override suspend fun drawPolyline(
        name: String,
        points: List<LonLat>,
        color: MapColor,
    ): String? {
        val widget = MapWidget().apply {
            drawerType = MapDrawerType.POLYLINE
            this.name = name
            polylineOptions = MapPolylineOptions().apply {
                this.points = points.map { OpenLocation(it.lat, it.lon, 0.0) }.toMutableList()
                width = 6f
                this.color = color.stroke
            }
        }
        return add(widget)
    }

    override suspend fun remove(ids: List<String>) {
        // An empty list returns before the connection wait, so no manager call is made.
        if (ids.isEmpty() || !connected()) return
        call<Unit> { done -> MapWidgetManager.getInstance().removeMapWidgetsByIds(ids, unit(done)) }
    }

    override suspend fun removeNamed(prefix: String) {
        if (!connected()) return
        val widgets = call<List<MapWidget>> { done ->
            val cb = object : CommonCallbacks.CompletionCallbackWithParam<List<MapWidget>> {
                // A null list on success becomes empty, so nothing is removed, while a failure
                // yields null and the elvis return below skips removal.
                override fun onSuccess(t: List<MapWidget>?) = done(t.orEmpty())
                override fun onFailure(error: IDJIError) {
                    Log.w(TAG, "queryMapWidgets: $error")
                    done(null)
                }
            }
            MapWidgetManager.getInstance().queryMapWidgets(cb)
        } ?: return
        // Widgets with a null name never match, and the match is case-sensitive: prefix "zone-"
        // matches "zone-1" but not "Zone-1".
        remove(widgets.filter { it.name?.startsWith(prefix) == true }.map { it.id })
    }

    private suspend fun add(widget: MapWidget): String? {
        if (!connected()) return null
        val ok = call<Unit> { done ->
            MapWidgetManager.getInstance().addMapWidget(widget, unit(done))
        }
        // ok is Unit only when the success callback ran, so a failure or a timeout returns null
        // instead of the id.
        return if (ok != null) widget.id else null
    }

    /** Waits up to [CONNECT_WAIT_MS] for PilotSDK to be connected to the server. */
    private suspend fun connected(): Boolean =
        withTimeoutOrNull(CONNECT_WAIT_MS) {
            // If the flow does not emit CONNECTED within the wait, the timeout gives null and the
            // result is false.
            Pilot.serverState.first { it == ServerState.CONNECTED }
        } != null

    /**
     * Bridges PilotSDK's void callbacks to a suspend call, resuming once with
     * the callback's result, or null on failure/[CALL_TIMEOUT_MS] timeout.
     */
    private suspend fun <T> call(block: (done: (T?) -> Unit) -> Unit): T? =
        withTimeoutOrNull(CALL_TIMEOUT_MS) {
            // The isActive check drops a callback that arrives after the timeout cancelled the
            // wait, or a second callback, since resuming twice would throw.
            suspendCancellableCoroutine { cont -> block { r -> if (cont.isActive) cont.resume(r) } }
        }

    /**
     * Adapts the parameterless completion callback: success reports Unit, failure is logged and
     * reports null.
     */
    private fun unit(done: (Unit?) -> Unit): CommonCallbacks.CompletionCallback =
        object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() = done(Unit)
            override fun onFailure(error: IDJIError) {
                Log.w(TAG, "map call failed: $error")
                done(null)
            }
        }

    private companion object {
        const val TAG = "DjiPilotMap"
        /**
         * The two waits add up, so a draw can block for about 10 seconds: 5 to connect plus 5 for
         * the call.
         */
        const val CALL_TIMEOUT_MS = 5_000L
        const val CONNECT_WAIT_MS = 5_000L
    }
}

/** Stroke colour of the entry as an ARGB int. */
internal val MapColor.stroke: Int
    get() = when (this) {
        // fill keeps these RGB bits and swaps the alpha for 0x40, so GREEN's fill is 0x402E9E44.
        MapColor.GREEN -> 0xFF2E9E44.toInt()
        MapColor.AMBER -> 0xFFF2A900.toInt()
        MapColor.RED   -> 0xFFE02424.toInt()
        MapColor.BLUE  -> 0xFF1E6FE0.toInt()
    }

/** Fill colour: the stroke hue at 0x40 alpha. */
internal val MapColor.fill: Int
    get() = (stroke and 0x00FFFFFF) or (0x40 shl 24)
