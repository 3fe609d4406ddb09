// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.manager

import android.content.Context
import dji.open.pilot.client.manager.ServerState
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.common.register.InitSettings
import dji.v5.manager.interfaces.SDKManagerCallback

/**
 * Links the plug-in to DJI Pilot: init completes at once, registration succeeds, and the link is
 * CONNECTED once initialised.
 */
class SDKManager private constructor() {
    /** What the plug-in asked for at init: its entry in Pilot among it. */
    @Volatile var settings: InitSettings? = null
        private set
    @Volatile private var callback: SDKManagerCallback? = null

    fun init(context: Context, settings: InitSettings, callback: SDKManagerCallback) {
        this.settings = settings
        this.callback = callback
        callback.onInitProcess(DJISDKInitEvent.START_TO_INITIALIZE, 0)
        callback.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 100)
        setServerState(ServerState.CONNECTED)
    }

    fun registerApp() {
        callback?.onRegisterSuccess()
    }

    /** The link to DJI Pilot changes. */
    fun setServerState(state: ServerState) {
        callback?.onRemoteServerStateUpdated(state)
    }

    companion object {
        private val instance = SDKManager()
        @JvmStatic fun getInstance() = instance
    }
}
