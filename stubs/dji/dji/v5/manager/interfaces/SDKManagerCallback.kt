// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.manager.interfaces

import dji.open.pilot.client.manager.ServerState
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent

interface SDKManagerCallback {
    fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int)
    fun onRegisterSuccess()
    fun onRegisterFailure(error: IDJIError)
    fun onRemoteServerCompatibleError(error: IDJIError)
    fun onRemoteServerStateUpdated(state: ServerState)
    @Deprecated("Deprecated in SDKManagerCallback")
    fun onDatabaseDownloadProgress(current: Long, total: Long)
    fun onProductConnect(productId: Int)
    fun onProductDisconnect(productId: Int)
    fun onProductChanged(productId: Int)
}
