/*
 * Boots the DJI SDK in REMOTE_PILOT link mode with a plugin configuration, asks for app
 * registration once initialization completes, and publishes SDK state through read-only
 * StateFlows. Server-state updates drive the rest: on the first CONNECTED state it attaches
 * listeners for product type, main camera type and map centre, which feed the aircraft and
 * map-centre flows. The flows keep their initial values until init has run and the SDK calls back.
 * The navigation helpers send DJI Pilot to its default page, its map, or back to this plugin's
 * current activity, and only log failures.
 */
package com.dormerex.pilotplugin.data

import android.content.Context
import android.util.Log

import com.dormerex.pilotplugin.domain.AircraftName
import com.dormerex.pilotplugin.domain.LonLat

import dji.open.pilot.base.manager.PluginAPPConfig
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.client.manager.ServerState
import dji.open.pilot.client.manager.ui.MapWidgetManager
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.common.register.InitSettings
import dji.v5.common.register.SDKLinKMode
import dji.v5.et.create
import dji.v5.et.listen
import dji.v5.manager.SDKManager
import dji.v5.manager.interfaces.SDKManagerCallback
import dji.v5.ux.util.RemoteLangUtils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton exposing the pilot-mode SDK state.
 */
object Pilot {

    private const val TAG = "Pilot"
    /**
     * File name handed to the plugin config as its icon resource.
     */
    const val ICON_FILE = "rpas_wilco_icon_v2.png"

    /**
     * Last ServerState reported by the SDK; stays UNINITIALIZED until the first update after init.
     */
    private val _serverState = MutableStateFlow(ServerState.UNINITIALIZED)
    val serverState: StateFlow<ServerState> = _serverState

    /**
     * True after onRegisterSuccess and reset to false on a registration failure, so it reflects
     * the latest outcome.
     */
    private val _registered = MutableStateFlow(false)
    val registered: StateFlow<Boolean> = _registered

    /**
     * Centre of the DJI Pilot map (drag it and this follows), or null until the
     * map is ready and reports a centre.
     */
    private val _mapCentre = MutableStateFlow<LonLat?>(null)
    val mapCentre: StateFlow<LonLat?> = _mapCentre

    /**
     * The aircraft the remote pilot is targeting, as reported by the connected
     * drone and camera.
     */
    private val _aircraft = MutableStateFlow<String?>(null)
    /**
     * Holds whatever AircraftName.of returns for the latest product and camera types; it is
     * recomputed whenever either type changes.
     */
    val aircraft: StateFlow<String?> = _aircraft

    @Volatile private var productType: String? = null
    @Volatile private var cameraType: String? = null

    /** Set once the key and map listeners are attached, so a reconnect does not attach them again. */
    @Volatile private var listening = false

    /**
     * Called from both listeners, so the name always uses the latest of each type, whichever
     * arrived last.
     */
    private fun showAircraft() {
        _aircraft.value = AircraftName.of(productType, cameraType)
    }

    /**
     * homeActivity is the class name to jump into when the user taps the
     * plugin icon.
     */
    fun init(context: Context, homeActivity: String) {
        // Plugin entry shown in DJI Pilot: title, icon file and a SELF_DEFINE action that opens
        // homeActivity by class name.
        val pluginConfig = PluginAPPConfig().apply {
            setTitle("RPAS WILCO")
            setIconResFileName(ICON_FILE)
            setHomePageOnClickAction(
                NavigateAction(NavigateAction.Value.SELF_DEFINE, homeActivity)
            )
        }
        // The plugin config reaches the SDK only through these init settings.
        val settings = InitSettings(SDKLinKMode.REMOTE_PILOT).apply {
            setPluginAppConfig(pluginConfig)
        }

        // All of Pilot's flows are updated from inside these callbacks or the listeners they
        // attach.
        SDKManager.getInstance().init(context, settings, object : SDKManagerCallback {
            override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) {
                // Registration is requested only after initialization reports complete; other
                // progress events are ignored.
                if (event == DJISDKInitEvent.INITIALIZE_COMPLETE) {
                    SDKManager.getInstance().registerApp()
                }
            }
            override fun onRegisterSuccess() { _registered.value = true }
            override fun onRegisterFailure(error: IDJIError) {
                Log.e(TAG, "register failed: $error"); _registered.value = false
            }
            // Only logged; serverState is not changed by this callback.
            override fun onRemoteServerCompatibleError(error: IDJIError) {
                Log.e(TAG, "Pilot incompatible: $error")
            }
            override fun onRemoteServerStateUpdated(state: ServerState) {
                Log.i(TAG, "ServerState $state")
                // Runs on every CONNECTED update, including reconnects, unlike the one-time
                // listener setup below.
                if (state == ServerState.CONNECTED) {
                    RemoteLangUtils.init(context.applicationContext)
                }
                // The listening flag is never reset, so this block runs once per process and later
                // reconnects reuse the listeners already attached.
                if (state == ServerState.CONNECTED && !listening) {
                    listening = true
                    // Capture the aircraft once it's known.
                    ProductKey.KeyProductType.create().listen(this@Pilot) { type ->
                        productType = type?.name
                        showAircraft()
                    }
                    // Only the camera at LEFT_OR_MAIN is read, so other gimbal positions never
                    // affect the aircraft name.
                    CameraKey.KeyCameraType.create(ComponentIndexType.LEFT_OR_MAIN)
                        .listen(this@Pilot) { type ->
                            cameraType = type?.name
                            showAircraft()
                        }
                    // The centre is published only when the map is ready and reports a centre; any
                    // other state leaves the last value in place.
                    MapWidgetManager.getInstance().addMapStateListener { state ->
                        state.center?.let { c ->
                            if (state.isMapReady) {
                                // Longitude goes first here, matching the LonLat order.
                                _mapCentre.value = LonLat(c.longitude, c.latitude)
                            }
                        }
                    }
                }
                // Published after listener setup, so a collector that sees CONNECTED finds the
                // listeners already attached.
                _serverState.value = state
            }
            @Deprecated("Deprecated in SDKManagerCallback")
            override fun onDatabaseDownloadProgress(current: Long, total: Long) {}
            // Product connect events are ignored; aircraft changes arrive through the product-type
            // key instead.
            override fun onProductConnect(productId: Int) {}
            override fun onProductDisconnect(productId: Int) {}
            override fun onProductChanged(productId: Int) {}
        })
    }

    // ---- Navigation into DJI Pilot's pages --------------------------------

    fun openPilot() = navigate(
        NavigateAction(NavigateAction.Value.PILOT_DEFAULT, "")
    )

    /**
     * The empty argument is deliberate: only the SELF_DEFINE action here carries a class name.
     */
    fun openPilotMap() = navigate(
        NavigateAction(NavigateAction.Value.PILOT_MAP, "")
    )

    /**
     * Returns to this plugin at whichever activity class name was last stored in
     * currentActivityClassName.
     */
    fun openPlugin() = navigate(
        NavigateAction(NavigateAction.Value.SELF_DEFINE, currentActivityClassName)
    )

    @Volatile
    var currentActivityClassName: String = "com.dormerex.pilotplugin.ui.MainActivity"

    /**
     * Fire-and-forget: success is ignored and failures are only logged, so callers never learn the
     * outcome.
     */
    private fun navigate(action: NavigateAction) {
        NavigateManager.getInstance().navigateToPage(action, object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {}
            override fun onFailure(error: IDJIError) { Log.e(TAG, "navigate failed: $error") }
        })
    }

}
