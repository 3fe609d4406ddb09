/*
 * Checks the data layer directly, without screens: ApiResult's parsing, PluginApi calls against
 * the local backend, and DjiPilotMap's drawing into MapWidgetManager. Each use of api builds a new
 * PluginApi, but all of them share the token field, set by apiSignIn, and the expired counter,
 * bumped by the session-expired callback.
 */
package com.dormerex.pilotplugin.data

import com.dormerex.pilotplugin.AppScenario
import com.dormerex.pilotplugin.core.ApiResult
import com.dormerex.pilotplugin.domain.LonLat
import dji.open.pilot.client.manager.ServerState
import dji.open.pilot.client.manager.ui.MapWidgetManager
import dji.v5.manager.SDKManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest : AppScenario() {
    private val url = System.getProperty("api.url")!!
    private var expired = 0
    private var token: String? = null
    private val api get() = PluginApi(url, OkHttpClient(), { token }) { expired++ }

    private suspend fun apiSignIn(email: String, password: String) =
        (api.login(email, password) as CallOutcome.Ok).value.also { token = it.token }

    @Test
    fun envelopes() {
        // The code in the body wins over the HTTP status: HTTP 200 with code 103 is a failure, and
        // HTTP 500 with code 200 is Ok with its data.
        assertEquals(ApiResult.Fail(103, "x"), ApiResult.parse(200, """{"code":103,"message":"x"}"""))
        assertEquals(ApiResult.Ok(JsonPrimitive(1)), ApiResult.parse(500, """{"code":200,"data":1}"""))
        // An object without data is Ok(null); a non-JSON body or a JSON array fails with the HTTP
        // status and a generic message.
        assertEquals(ApiResult.Ok(null), ApiResult.parse(200, "{}"))
        assertEquals(ApiResult.Fail(502, "Unexpected server response (HTTP 502)"), ApiResult.parse(502, "<html>"))
        assertEquals(ApiResult.Fail(200, "Unexpected server response (HTTP 200)"), ApiResult.parse(200, "[1]"))
        // 405 counts as an expired session; 403 does not.
        assertTrue(ApiResult.Fail(405, "").isSessionExpired())
        assertEquals(false, ApiResult.Fail(403, "").isSessionExpired())
    }

    @Test
    fun signInAndAccess() = runBlocking {
        assertEquals(CallOutcome.Failed("Wrong email or password"), api.login("pilot@wilco.example", "nope"))
        assertEquals(CallOutcome.Offline, PluginApi("http://127.0.0.1:1", OkHttpClient(), { null }) {}.login("a", "b"))
        // The session's email comes back trimmed and lower-cased.
        val session = apiSignIn("  PILOT@wilco.example", "fly-safe")
        assertEquals("u-pilot" to "pilot@wilco.example", session.userId to session.email)
        assertEquals(CallOutcome.Ok(Access.ALLOW), api.access("u-pilot"))
        assertEquals(CallOutcome.Ok(Access.NOT_PILOT), api.access("u-viewer"))
        assertEquals(CallOutcome.Ok(Access.NO_DEPARTMENT), api.access("u-newhire"))
        // A personal account (code 103) may fly.
        assertEquals(CallOutcome.Ok(Access.ALLOW), api.access("u-solo"))
    }

    @Test
    fun dronesAndPlansFollowTheAccount() = runBlocking {
        apiSignIn("pilot@wilco.example", "fly-safe")
        assertEquals(CallOutcome.Ok(listOf(
            Drone("d-inspector", "Inspector", "Matrice 4T · 1581F6Q8X24A0001"),
            Drone("d-mapper", "Matrice 4E", "Matrice 4E · 1581F6Q8X24A0002"),
        )), api.drones("u-pilot"))
        assertTrue(api.planDetail("m-later") is CallOutcome.Ok)
        backend.delete("m-later")
        // A mission deleted after it was read is Gone; an id that never existed is a Failed call
        // with the backend's message.
        assertEquals(CallOutcome.Gone, api.planDetail("m-later"))
        assertEquals(CallOutcome.Failed("No such mission"), api.planDetail("m-none"))

        apiSignIn("solo@wilco.example", "own-drone")
        assertEquals(CallOutcome.Ok(listOf(Drone("d-solo", "Backyard", "Mini 4 Pro · 1581F5Y0001"))), api.drones("u-solo"))
        // After the second sign-in the token belongs to the other account, and myPlans lists only
        // that account's mission.
        assertEquals(listOf("m-garden"), (api.myPlans() as CallOutcome.Ok).value.map { it["_id"].toString().trim('"') })
    }

    @Test
    fun aRefusedSessionExpires() = runBlocking {
        token = "unknown"
        assertEquals(CallOutcome.SessionExpired, api.myPlans())
        assertEquals(CallOutcome.SessionExpired, api.drones("u-pilot"))
        // Each refused call runs the callback once: two calls, two expiries.
        assertEquals(2, expired)
        assertEquals(CallOutcome.Offline, PluginApi("http://127.0.0.1:1", OkHttpClient(), { "t" }) { expired++ }.myPlans())
        // An unreachable server does not count as an expiry.
        assertEquals(2, expired)
    }

    @Test
    fun pilotMapDrawsWhatPilotTakes() = runBlocking {
        val map = DjiPilotMap()
        val pilot = MapWidgetManager.getInstance()
        val three = listOf(LonLat(0.0, 0.0), LonLat(1.0, 0.0), LonLat(0.0, 1.0))
        // Two points make no polygon, so nothing is drawn and null comes back.
        assertNull(map.drawPolygon("wilco-plan:two", three.take(2), MapColor.RED))
        assertNotNull(map.drawPolyline("wilco-plan:line", three, MapColor.GREEN))
        val other = map.drawPolygon("other:area", three, MapColor.BLUE)
        map.removeNamed(PilotMap.PREFIX)
        // removeNamed with the prefix leaves the unprefixed shape in place.
        assertEquals(listOf(other), pilot.mapWidgets.map { it.id })
        map.remove(listOf(other!!))

        SDKManager.getInstance().setServerState(ServerState.UNINITIALIZED)
        try {
            // While DJI Pilot's server is not connected, drawing returns null; the finally
            // restores CONNECTED for later tests.
            assertNull(map.drawPolygon("wilco-plan:late", three, MapColor.RED))
        } finally {
            SDKManager.getInstance().setServerState(ServerState.CONNECTED)
        }
        assertEquals(emptyList<Any>(), pilot.mapWidgets)
    }
}
