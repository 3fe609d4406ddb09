/*
 * Drives the plan-list and quick-mission models on coroutines against two in-memory fakes. HeldApi
 * answers backend calls, and ShapesMap records drawn shapes by name and colour. A case sets hold
 * to a CompletableDeferred, launches a call and yields so the call suspends inside the fake. It
 * then acts on the model and completes hold, so the held answer arrives late. The checks pin that
 * a later request, reset or close wins over an answer still in flight, that a failed load keeps
 * the last list, and that only one mission is linked and drawn at a time.
 */
package com.dormerex.pilotplugin.ui

import com.dormerex.pilotplugin.data.CallOutcome
import com.dormerex.pilotplugin.data.MapColor
import com.dormerex.pilotplugin.data.PilotMap
import com.dormerex.pilotplugin.data.WilcoApi
import com.dormerex.pilotplugin.domain.CheckPhase
import com.dormerex.pilotplugin.domain.CheckRequest
import com.dormerex.pilotplugin.domain.CheckResult
import com.dormerex.pilotplugin.domain.LonLat
import com.dormerex.pilotplugin.domain.Verdict
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The backend as the models see it; a call can be held until [hold] completes. */
private class HeldApi : WilcoApi {
    var plans: CallOutcome<List<JsonObject>> = CallOutcome.Ok(emptyList())
    var detail: CallOutcome<JsonObject> = CallOutcome.Ok(JsonObject(emptyMap()))
    var status = 0
    /**
     * While this is set and not complete, every call suspends in answer.
     */
    var hold: CompletableDeferred<Unit>? = null
    val filed = mutableListOf<JsonObject>()

    /**
     * value runs only after hold completes, so fields changed while a call waits decide its
     * answer.
     */
    private suspend fun <T> answer(value: () -> T): T { hold?.await(); return value() }
    override suspend fun check(req: CheckRequest) =
        answer { if (status < 0) CallOutcome.Offline else CallOutcome.Ok(CheckResult.parse(obj("""{"fly_status":$status}"""))) }
    override suspend fun myPlans() = answer { plans }
    override suspend fun planDetail(id: String) = answer { detail }
    override suspend fun quickFly(body: JsonObject) = answer { filed += body; CallOutcome.Ok("filed-1") }
}

/** Pilot's map as the models see it: shape id to name and colour. */
private class ShapesMap : PilotMap {
    val shapes = LinkedHashMap<String, Pair<String, MapColor>>()
    private var next = 0
    /**
     * Ids run s0, s1 and so on and are never reused, so a removed shape cannot come back under its
     * id.
     */
    private fun add(name: String, color: MapColor) = "s${next++}".also { shapes[it] = name to color }
    override suspend fun drawPolygon(name: String, ring: List<LonLat>, color: MapColor) = add(name, color)
    override suspend fun drawPolyline(name: String, points: List<LonLat>, color: MapColor) = add(name, color)
    override suspend fun remove(ids: List<String>) = ids.forEach { shapes.remove(it) }
    override suspend fun removeNamed(prefix: String) { shapes.values.removeIf { it.first.startsWith(prefix) } }
}

private fun obj(s: String) = Json.parseToJsonElement(s).jsonObject

class ModelRulesTest {
    private val now = Instant.parse("2026-12-17T15:00:00Z")
    private val online = MutableStateFlow(true)
    private val api = HeldApi()
    private val map = ShapesMap()
    /**
     * The clock always returns now (15:00Z) and the zone is UTC, so the list buckets are computed
     * against that instant.
     */
    private val plans = PlanListModel(api, map, online, { now }, ZoneOffset.UTC)
    private val centre = LonLat(-75.7, 45.4)
    private val ids get() = plans.state.value.let { s -> s.upcoming.map { it.id } to s.earlierToday.map { it.id } }

    private fun survey(id: String, fromMin: Long, toMin: Long, area: String = """"latitude":45.4,"longitude":-75.7,"operationradius":100""") =
        obj("""{"_id":"$id","start":{"${'$'}date":${now.toEpochMilli() + fromMin * 60_000}},"end":{"${'$'}date":${now.toEpochMilli() + toMin * 60_000}},$area}""")

    @Test
    fun theListKeepsWhatItHasWhenALoadFails() = runBlocking {
        // At 15:00Z, "later" starts 25 h ahead and "yesterday" ran 23:00–23:30 on the 16th, so
        // both are left out. "now" spans the present and sorts before "soon", and "done" ended
        // earlier today.
        api.plans = CallOutcome.Ok(listOf(survey("later", 25 * 60, 26 * 60), survey("soon", 30, 90), survey("done", -120, -60),
            survey("yesterday", -16 * 60, -15 * 60 - 30), survey("now", -10, 10)))
        plans.load()
        assertEquals(listOf("now", "soon") to listOf("done"), ids)
        online.value = false
        // Offline and failed loads keep the list, adding the offline flag or the message; only a
        // successful empty answer clears it.
        plans.load()
        assertTrue(plans.state.value.offline)
        assertEquals(listOf("now", "soon") to listOf("done"), ids)
        online.value = true
        api.plans = CallOutcome.Failed("Server down")
        plans.load()
        assertEquals("Server down", plans.state.value.message)
        assertEquals(listOf("now", "soon") to listOf("done"), ids)
        api.plans = CallOutcome.Ok(emptyList())
        plans.load()
        assertTrue(plans.state.value.isEmpty)
    }

    @Test
    fun aResetDropsTheResultOfARunningLoad() = runBlocking {
        api.plans = CallOutcome.Ok(listOf(survey("soon", 30, 90)))
        api.hold = CompletableDeferred()
        val load = launch { plans.load() }
        yield()
        plans.reset()
        api.hold!!.complete(Unit)
        load.join()
        // The held answer arrives after reset and is dropped, leaving the default state.
        assertEquals(PlanListState(), plans.state.value)
    }

    @Test
    fun oneLinkedMissionAtATime() = runBlocking {
        api.plans = CallOutcome.Ok(listOf(survey("a", 30, 90), survey("b", 30, 90, """"polygon_type":1,"polygon_coords":[[0,0],[1,0],[1,1]]"""),
            survey("ft", 30, 90, """"latitude":1,"longitude":2,"operationradius":3,"radiusunit":"ft"""")))
        plans.load()
        plans.link("a")
        // Status 0 draws green. After status 2, linking b draws red and removes a's shape, and
        // each verdict is kept by mission id.
        assertEquals(listOf("wilco-plan:a:area" to MapColor.GREEN), map.shapes.values.toList())
        api.status = 2
        plans.link("b")
        assertEquals(listOf("wilco-plan:b:area" to MapColor.RED), map.shapes.values.toList())
        assertEquals(mapOf("a" to Verdict.GO, "b" to Verdict.STOP), plans.state.value.verdicts)
        // An area in ft can't be checked, so linking it unlinks, clears the map and sets the
        // message.
        plans.link("ft")
        assertEquals("This mission's area can't be checked (radius unit ft)", plans.state.value.message)
        assertNull(plans.state.value.linked)
        assertTrue(map.shapes.isEmpty())

        api.status = -1
        plans.link("a")
        assertEquals(listOf("wilco-plan:a:area" to MapColor.BLUE), map.shapes.values.toList())
        assertEquals("No network — airspace not checked", plans.state.value.linked!!.error)
        api.detail = CallOutcome.Gone
        plans.refreshLinked()
        assertNull(plans.state.value.linked)
        assertTrue(map.shapes.isEmpty())
        assertEquals("This mission was deleted or you no longer have access", plans.state.value.message)
        // Gone unlinks and clears the map, but a keeps the GO from its earlier check; the offline
        // link did not overwrite it.
        assertEquals(Verdict.GO, plans.state.value.verdicts["a"])
    }

    @Test
    fun aLateAnswerLeavesTheMissionLinkedSince() = runBlocking {
        api.plans = CallOutcome.Ok(listOf(survey("a", 30, 90), survey("b", 30, 90), survey("c", 30, 90)))
        plans.load()
        plans.link("a")
        api.detail = CallOutcome.Gone
        val held = CompletableDeferred<Unit>().also { api.hold = it }
        val refresh = launch { plans.refreshLinked() }
        yield()
        // Clearing hold lets link("b") run at once while the refresh of a stays held. Its Gone
        // answer, read after release, must not unlink b.
        api.hold = null
        plans.link("b")
        held.complete(Unit)
        refresh.join()
        assertEquals(listOf("wilco-plan:b:area" to MapColor.GREEN), map.shapes.values.toList())
        assertNull(plans.state.value.message)

        api.hold = CompletableDeferred()
        // Both links wait on one hold; after release, the later request, c, is the one linked and
        // drawn.
        val first = launch { plans.link("a") }
        yield()
        val second = launch { plans.link("c") }
        yield()
        api.hold!!.complete(Unit)
        joinAll(first, second)
        assertEquals(listOf("wilco-plan:c:area" to MapColor.GREEN), map.shapes.values.toList())
        assertEquals("c", plans.state.value.linked!!.id)
    }

    private fun quick() = QuickPlanModel(api, map, online, { now }, ZoneOffset.UTC, "p")

    @Test
    fun quickMissionRadiusAndCorners() = runBlocking {
        val q = quick()
        q.start(centre)
        q.pickDrone("d")
        // Read as changes to the 100 m radius, −200 gives −100 and +55,460 gives 55,560. Both are
        // out of range, so the radius stays 100 m.
        q.changeRadius(-200.0)
        q.changeRadius(55_460.0)
        assertEquals(100.0, q.state.value.radiusM, 0.0)
        assertEquals("Radius must be under 55,560 m", q.state.value.message)
        q.toPolygon()
        val corners = q.state.value.corners!!
        assertEquals(8, corners.size)
        // Swapping corners 0 and 1 makes edges cross; the area is reported as invalid and left
        // unchecked.
        q.moveCornerAt(0, corners[1])
        q.moveCornerAt(1, corners[0])
        assertEquals("Edges cross each other", q.state.value.message)
        assertEquals(CheckPhase.NOT_CHECKED, q.state.value.check.phase)
        // Six removals from eight corners stop at three. Adding one gives four, and that area is
        // checked through to DONE.
        repeat(6) { q.removeNearestCorner(centre) }
        assertEquals(3, q.state.value.corners!!.size)
        q.addCorner(centre)
        assertEquals(4, q.state.value.corners!!.size)
        assertEquals(CheckPhase.DONE, q.state.value.check.phase)
    }

    @Test
    fun filingWaitsForAFinishedCheckOfTheCurrentArea() = runBlocking {
        val q = quick()
        q.start(centre)
        api.hold = CompletableDeferred()
        val check = launch { q.pickDrone("d") }
        yield()
        assertFalse(q.canCreate)
        q.create()
        assertEquals("Wait for the airspace check to finish", q.state.value.message)
        api.hold!!.complete(Unit)
        check.join()
        assertTrue(q.canCreate)
        // The second create sends nothing: one body is filed, and the message says the mission is
        // already filed.
        q.create()
        q.create()
        assertEquals("filed-1", q.state.value.createdPlanId)
        assertEquals(1, api.filed.size)
        assertEquals("This mission is already filed", q.state.value.message)
    }

    @Test
    fun anAnswerAfterCloseIsDropped() = runBlocking {
        val q = quick()
        q.start(centre)
        api.hold = CompletableDeferred()
        val check = launch { q.pickDrone("d") }
        yield()
        // close runs while the check is held, so its answer is dropped: the phase stays CHECKING
        // and nothing is drawn.
        q.close()
        api.hold!!.complete(Unit)
        check.join()
        assertEquals(CheckPhase.CHECKING, q.state.value.check.phase)
        assertTrue(map.shapes.isEmpty())
    }
}
