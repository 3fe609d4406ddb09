/*
 * Runs each user job end to end on the app Robolectric starts, against the local backend serving
 * backend-data.json. Tests go through the AppScenario helpers: sign in, open the mission list, tap
 * by text and poll with idleUntil. They then read three kinds of result: screen texts, the
 * prefixed shapes in MapWidgetManager, and DJI Pilot's floating box and last navigation.
 * QuickPlanPanel is an object that outlives one test, so closePanel discards any quick mission
 * after each.
 */
package com.dormerex.pilotplugin

import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.dormerex.pilotplugin.data.DjiPilotMap
import com.dormerex.pilotplugin.data.MapColor
import com.dormerex.pilotplugin.data.Pilot
import com.dormerex.pilotplugin.data.stroke
import com.dormerex.pilotplugin.domain.LonLat
import com.dormerex.pilotplugin.ui.AdvisoryActivity
import com.dormerex.pilotplugin.ui.LoginActivity
import com.dormerex.pilotplugin.ui.MainActivity
import com.dormerex.pilotplugin.ui.PlanListState
import com.dormerex.pilotplugin.ui.QuickPlanPanel
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapDrawerType
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.client.manager.ServerState
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.open.pilot.client.manager.ui.RemoteViewPageManager
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.et.create
import dji.v5.manager.SDKManager
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job of shared/jobs.md, from the app's start as Robolectric makes it. */
class AppJobsTest : AppScenario() {
    private val page = RemoteViewPageManager.getInstance()
    /**
     * Texts of the floating-box views the page manager currently shows; hidden views are left out.
     */
    private val box get() = page.views(ViewPageType.FLOATING_BOX).filter { page.isShown(ViewPageType.FLOATING_BOX, it) }.map { it.text }
    /**
     * The last navigation as an action and parameter pair; the !! fails the test if nothing has
     * navigated yet.
     */
    private val navigated get() = NavigateManager.getInstance().lastAction!!.let { it.value to it.param }

    @After
    fun closePanel() = runBlocking { QuickPlanPanel.discard() }

    @Test
    fun job1_startPlugsIntoPilot() {
        val entry = SDKManager.getInstance().settings!!.pluginAppConfig
        assertEquals("RPAS WILCO", entry.title)
        // read() returns -1 on an empty stream, so this proves the icon asset opens and holds at
        // least one byte.
        assertTrue(app.assets.open(entry.iconResFileName).read() >= 0)
        assertEquals(NavigateAction.Value.SELF_DEFINE to MainActivity::class.java.name,
            entry.homePageOnClickAction.let { it.value to it.param })
        assertTrue(Pilot.registered.value)
        assertEquals(ServerState.CONNECTED, Pilot.serverState.value)

        // Setting product and camera type through the SDK keys must update Pilot.aircraft to the
        // combined name.
        ProductKey.KeyProductType.create().setValue(ProductType.DJI_MATRICE_4_SERIES)
        CameraKey.KeyCameraType.create().setValue(CameraType.M4T)
        assertEquals("DJI Matrice 4T", Pilot.aircraft.value)
        // The map state gives 45.4 then -75.7 and the centre comes back as LonLat(-75.7, 45.4):
        // the two orders are reversed.
        map.setMapState(OpenLocation(45.4, -75.7, 0.0), true)
        assertEquals(LonLat(-75.7, 45.4), Pilot.mapCentre.value)
    }

    @Test
    fun job2_signIn() {
        // With no session the mission list finishes at once, and its next started activity is the
        // sign-in screen.
        val launcher = start(MainActivity::class.java).get()
        assertEquals(LoginActivity::class.java.name, startedAfter(launcher))
        // Each refused sign-in leaves the screen open, shows its reason and sets no session.
        for ((email, password, why) in listOf(
            Triple("", "x", "Enter your email and password"),
            Triple("pilot@wilco.example", "wrong", "Wrong email or password"),
            Triple("viewer@wilco.example", "look-only", "Your account is not set up as a pilot. Ask your administrator."),
            Triple("newhire@wilco.example", "day-one",
                "Your organization has not placed you in a department yet. Ask your administrator."),
        )) {
            val refused = signIn(email, password)
            assertFalse(refused.isFinishing)
            assertTrue(why in refused.texts())
            assertNull(app.session)
        }
        // Surrounding spaces and capital letters in the email still sign in.
        val login = signIn(" Pilot@Wilco.example ", "fly-safe")
        assertEquals(MainActivity::class.java.name, startedAfter(login))
        assertEquals("u-pilot", app.session!!.userId)
    }

    @Test
    fun job2_anotherAccountSignsThePreviousOneOut() {
        // A linked mission puts a shape on the map, so the empty check below shows that the other
        // account's sign-in removed it.
        missionList().get().tapAndWait("Farm survey Carp") { shapes.isNotEmpty() }
        assertTrue(signIn("solo@wilco.example", "own-drone").isFinishing)
        assertEquals(emptyList<Any>(), shapes)
        assertEquals(PlanListState(), app.plans.state.value)
        assertEquals("u-solo", app.heldFor)
    }

    @Test
    fun job3_missionList() {
        val list = missionList()
        val texts = list.get().texts()
        // Texts containing ' – ' and everything before the first heading are dropped, leaving
        // section headings and titles in display order; a blank title shows as Untitled mission.
        assertEquals(listOf("Next 24 hours", "Bridge inspection Hog's Back", "Farm survey Carp", "Power line patrol",
            "Untitled mission", "Ended today", "Roof scan Kanata"),
            texts.filterNot { " – " in it }.dropWhile { it != "Next 24 hours" })
        // Tapping a row links it; the wait ends once verdicts arrive, so the stripes checked below
        // are coloured by verdict.
        list.get().tapAndWait("Farm survey Carp") { app.plans.state.value.verdicts.isNotEmpty() }
        assertEquals(MapColor.GREEN.stroke, stripeOf(list.get(), "Farm survey Carp"))
        assertEquals(MapColor.BLUE.stroke, stripeOf(list.get(), "Roof scan Kanata"))

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Calling onLost on every registered callback makes App.online false while the backend
        // stays reachable.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        // Coming back to the front reloads while offline: the note appears and the earlier titles
        // stay listed.
        list.refront()
        idleUntil { "No network" in list.get().texts() }
        assertTrue("Farm survey Carp" in list.get().texts())
    }

    /**
     * Climbs from the title's view until its parent's first child has a plain colour background,
     * which is that card's stripe, and returns that colour.
     */
    private fun stripeOf(a: MainActivity, title: String): Int {
        var v = a.window.decorView.findViewWithText(title)
        while (v.parent !is ViewGroup || (v.parent as ViewGroup).getChildAt(0).background !is ColorDrawable) v = v.parent as android.view.View
        return ((v.parent as ViewGroup).getChildAt(0).background as ColorDrawable).color
    }

    private fun android.view.View.findViewWithText(text: String): android.view.View {
        val found = ArrayList<android.view.View>()
        findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText also matches partial text, so only exact matches count; the last is
        // taken because a linked mission's card with the same title sits above the list rows.
        return found.last { (it as TextView).text == text }
    }

    @Test
    fun job4_linkToThePilotMap() {
        // A shape with the plan prefix, drawn before the list opens, must be gone once the list
        // starts.
        runBlocking { DjiPilotMap().drawPolygon("wilco-plan:old:area", listOf(LonLat(0.0, 0.0), LonLat(1.0, 0.0), LonLat(0.0, 1.0)), MapColor.BLUE) }
        val list = missionList()
        assertEquals(emptyList<Any>(), shapes)
        list.get().tapAndWait("Bridge inspection Hog's Back") { shapes.isNotEmpty() }
        val circle = shapes.single()
        // The shape name carries the mission id between 'wilco-plan:' and ':area'.
        assertEquals("wilco-plan:m-bridge:area", circle.name)
        assertEquals(MapColor.AMBER.stroke, circle.polygonOptions!!.strokeColor)
        assertEquals(65, circle.polygonOptions!!.points.size)
        assertTrue("Caution" in list.get().texts())

        // Linking another mission replaces the shape rather than adding one; this one is drawn as
        // a polyline.
        list.get().tapAndWait("Power line patrol") { shapes.singleOrNull()?.name == "wilco-plan:m-lines:area" }
        assertEquals(MapDrawerType.POLYLINE, shapes.single().drawerType)
        list.get().tapAndWait("Remove from map") { shapes.isEmpty() }

        list.get().tapAndWait("Power line patrol") { shapes.isNotEmpty() }
        // Deleting on the backend while linked and then returning to the front runs refreshLinked:
        // the card reports the deletion and the shape is removed.
        backend.delete("m-lines")
        list.refront()
        idleUntil { "This mission was deleted or you no longer have access" in list.get().texts() }
        assertEquals(emptyList<Any>(), shapes)
    }

    @Test
    fun job5_advisory() {
        val list = missionList().get()
        list.tapAndWait("Bridge inspection Hog's Back") { app.plans.state.value.linked?.result != null }
        list.tap("Advisory")
        // The advisory screen is built from the exact intent the list started, extras included.
        val advisory = start(AdvisoryActivity::class.java, shadowOf(list).nextStartedActivity).get()
        val texts = advisory.texts()
        for (shown in listOf("Bridge inspection Hog's Back", "Caution", "Airspace: Class C controlled airspace",
            "NAV CANADA authorization required", "Ottawa Terminal  ·  Class C", "SFC – 4000 ft ASL  ·  NAV CANADA",
            "Ottawa Macdonald-Cartier (CYOW)  ·  5.8 km", "NOTAMs in the flight window (0)")) {
            assertTrue("$shown in $texts", shown in texts)
        }
        assertTrue(texts.any { it.startsWith("Flight window ") })
        advisory.tap("Show on map")
        assertEquals(NavigateAction.Value.PILOT_MAP, navigated.first)
        advisory.tap("Close and return to DJI Pilot")
        assertEquals(NavigateAction.Value.PILOT_DEFAULT, navigated.first)

        // Without a session the advisory screen sends the user to sign in.
        app.session = null
        assertEquals(LoginActivity::class.java.name, startedAfter(start(AdvisoryActivity::class.java).get()))
    }

    @Test
    fun job6_quickMission() {
        // The map centre is known before the drone is picked; the next test covers the case where
        // it is not.
        map.setMapState(OpenLocation(45.35, -76.05, 0.0), true)
        val list = missionList().get()
        list.tapAndWait("Quick Mission") { "Inspector" in list.texts() }
        assertTrue("Matrice 4T · 1581F6Q8X24A0001" in list.texts())
        // Picking a drone opens the floating box, navigates to the Pilot map and draws a green
        // quick area.
        list.tapAndWait("Inspector") { "Clear to Fly" in box }
        assertEquals(NavigateAction.Value.PILOT_MAP, navigated.first)
        val area = { shapes.single { it.name == "wilco-plan:quick:area" }.polygonOptions!! }
        assertEquals(MapColor.GREEN.stroke, area().strokeColor)

        // After the map moves, Set centre re-centres the area, and the verdict and stroke turn to
        // Caution and amber.
        map.setMapState(OpenLocation(45.37, -75.70, 0.0), true)
        page.tap(ViewPageType.FLOATING_BOX, "Set centre")
        idleUntil { "Caution" in box }
        assertEquals(MapColor.AMBER.stroke, area().strokeColor)
        page.tap(ViewPageType.FLOATING_BOX, "+ 50 m")
        idleUntil { box.any { it!!.startsWith("Circle · 150 m") } }
        page.tap(ViewPageType.FLOATING_BOX, "Switch to polygon")
        idleUntil { "Back to circle" in box && "Caution" in box }
        // The polygon shape has nine points; after Add the label counts nine corners and Create
        // Mission is offered.
        assertEquals(9, area().points.size)
        page.tap(ViewPageType.FLOATING_BOX, "Add")
        idleUntil { box.any { it!!.startsWith("Polygon · 9 corners") } && "Create Mission" in box }

        page.tap(ViewPageType.FLOATING_BOX, "Create Mission")
        idleUntil { box.any { it!!.endsWith("saved in RPAS WILCO and drawn on the map") } }
        // Filing links the new mission, and the panel keeps its id as createdPlanId.
        val filed = app.plans.state.value.linked!!
        assertEquals(filed.id, QuickPlanPanel.state.value!!.createdPlanId)
        // The nine corners, closed.
        assertEquals(10, backend.mission(filed.id)!!["polygon_coords"].toString().count { it == '[' } - 1)
        assertTrue("✓ Mission filed" in box)

        page.tap(ViewPageType.FLOATING_BOX, "Advisory")
        assertEquals(NavigateAction.Value.SELF_DEFINE to AdvisoryActivity::class.java.name, navigated)
        assertEquals(AdvisoryActivity.SOURCE_LINKED, shadowOf(app).nextStartedActivity.getStringExtra(AdvisoryActivity.EXTRA_SOURCE))
        page.tap(ViewPageType.FLOATING_BOX, "✕")
        // Closing waits until the floating box has no views, then returns to the mission list with
        // the panel state cleared.
        idleUntil { page.views(ViewPageType.FLOATING_BOX).isEmpty() }
        assertEquals(NavigateAction.Value.SELF_DEFINE to MainActivity::class.java.name, navigated)
        assertNull(QuickPlanPanel.state.value)
    }

    @Test
    fun job6_quickMissionOpenedBeforePilotReportsTheMapCentre() {
        @Suppress("UNCHECKED_CAST")
        (Pilot::class.java.getDeclaredField("_mapCentre").apply { isAccessible = true }.get(null) as MutableStateFlow<LonLat?>).value = null
        val list = missionList().get()
        list.tapAndWait("Quick Mission") { "Inspector" in list.texts() }
        list.tap("Inspector")
        // Ten seconds of main-looper time pass before the box is checked, so timed work queued on
        // the main looper has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        idleUntil { "Waiting for the map" in box }
        map.setMapState(OpenLocation(45.35, -76.05, 0.0), true)
        page.tap(ViewPageType.FLOATING_BOX, "Set centre")
        idleUntil { "Clear to Fly" in box }
    }

    @Test
    fun job7_signOutAndExpiry() {
        val list = missionList()
        list.get().tapAndWait("Farm survey Carp") { shapes.isNotEmpty() }
        // Sign out waits until the list finishes; then the map, the plan state and the session
        // must all be empty.
        list.get().tapAndWait("Sign out") { list.get().isFinishing }
        assertEquals(LoginActivity::class.java.name, startedAfter(list.get()))
        assertEquals(emptyList<Any>(), shapes)
        assertEquals(PlanListState(), app.plans.state.value)
        assertNull(app.session)

        val again = missionList()
        // The backend does not know this token: the next reload's call is refused, and the
        // callback App gave PluginApi flags the expiry and drops the session.
        app.session = app.session!!.copy(token = "ended-by-the-backend")
        again.refront()
        idleUntil { "Session expired — sign in after landing" in again.get().texts() }
        assertNull(app.session)
        assertTrue("Your session expired. Sign in again." in start(LoginActivity::class.java).get().texts())
    }
}
