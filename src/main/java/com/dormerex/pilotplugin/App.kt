package com.dormerex.pilotplugin

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import com.dormerex.pilotplugin.data.DjiPilotMap
import com.dormerex.pilotplugin.data.Pilot
import com.dormerex.pilotplugin.data.PluginApi
import com.dormerex.pilotplugin.data.Session
import com.dormerex.pilotplugin.ui.MainActivity
import com.dormerex.pilotplugin.ui.PlanListModel
import com.dormerex.pilotplugin.ui.QuickPlanPanel
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/**
 * The plug-in's application: holds the session and the parts every screen shares, and plugs the
 * app into DJI Pilot at start.
 */
class App : Application() {

    lateinit var api: PluginApi
        private set
    val pilotMap = DjiPilotMap()
    val clock: () -> Instant = { Instant.now() }
    val zone: ZoneId = ZoneId.systemDefault()
    private val _online = MutableStateFlow(false)
    /** Follows the device's connectivity. */
    val online: StateFlow<Boolean> = _online
    lateinit var plans: PlanListModel
        private set

    @Volatile var session: Session? = null
    /** Set when the backend ended the session; the sign-in screen says so. */
    val sessionExpired = MutableStateFlow(false)
    /** The account whose data the app holds, kept across a sign-out until another account signs in. */
    var heldFor: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The backend's address is a setting: runs and tests point it at a server on this machine.
        val url = System.getProperty("api.url") ?: BuildConfig.API_URL
        api = PluginApi(url, OkHttpClient(), { session?.token }) {
            sessionExpired.value = true
            session = null
        }
        followConnectivity()
        plans = PlanListModel(api, pilotMap, online, clock, zone)
        Pilot.init(this, MainActivity::class.java.name)
    }

    private fun followConnectivity() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        _online.value = cm.activeNetworkInfo?.isConnected == true
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { _online.value = true }
            override fun onLost(network: Network) { _online.value = false }
        })
    }

    /** Sign-out: the mission list and its overlay, the quick mission and the session all go. */
    suspend fun signedOut() {
        plans.reset()
        QuickPlanPanel.discard()
        session = null
        heldFor = null
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
