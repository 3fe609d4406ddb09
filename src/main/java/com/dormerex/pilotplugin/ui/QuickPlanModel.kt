package com.dormerex.pilotplugin.ui

import com.dormerex.pilotplugin.data.CallOutcome
import com.dormerex.pilotplugin.data.MapColor
import com.dormerex.pilotplugin.data.PilotMap
import com.dormerex.pilotplugin.data.WilcoApi
import com.dormerex.pilotplugin.domain.CheckPhase
import com.dormerex.pilotplugin.domain.CheckRequest
import com.dormerex.pilotplugin.domain.CheckState
import com.dormerex.pilotplugin.domain.CircleRing
import com.dormerex.pilotplugin.domain.LonLat
import com.dormerex.pilotplugin.domain.M_PER_DEG_LAT
import com.dormerex.pilotplugin.domain.M_PER_DEG_LON_AT_EQUATOR
import com.dormerex.pilotplugin.domain.PlanArea
import com.dormerex.pilotplugin.domain.PolygonEdit
import com.dormerex.pilotplugin.domain.QuickFlyRequest
import com.dormerex.pilotplugin.domain.QuickPlanDefaults
import com.dormerex.pilotplugin.domain.RadiusLimit

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Quick plan: a circular or polygonal work area drawn on the shared map, checked against the
 * airspace and filed as a flying mission.
 *
 * Every edit invalidates the previous check and starts a new one; a mission can only be created
 * once the current area has a check that [QuickFlyRequest] accepts.
 */
class QuickPlanModel(
    private val api: WilcoApi,
    private val map: PilotMap,
    /** Gates whether an airspace check may start. */
    private val online: StateFlow<Boolean>,
    private val clock: () -> Instant,
    private val zone: ZoneId,
    private val pilotId: String,
) {
    private val _state = MutableStateFlow(QuickPlanState())
    val state: StateFlow<QuickPlanState> = _state
    private var closed = false
    private var shapeIds: List<String> = emptyList()

    /** Explains why [canCreate] is false. */
    private fun whyNotReady(s: QuickPlanState): String? {
        // The corners are closed into a ring before validation, as in edited, redraw and request.
        val invalid = s.corners?.let { PolygonEdit.invalidReason(it + it.first()) }
        return when {
            s.createdPlanId != null -> "This mission is already filed"
            s.centre == null -> "Set the centre on the map first"
            s.droneId == null -> "Pick a drone to check this area"
            invalid != null -> invalid
            s.check.phase == CheckPhase.CHECKING -> "Wait for the airspace check to finish"
            s.check.phase == CheckPhase.ERROR ->
                "The airspace check failed (${s.check.error}). " +
                    "Change the area or try again before filing."
            // whyNotReady is used only when canCreate is false, so a DONE check here is one that
            // QuickFlyRequest.build rejected.
            s.check.phase == CheckPhase.DONE -> "The area changed — wait for its airspace check"
            else -> s.message ?: "The airspace has not been checked yet"
        }
    }

    /** Start a fresh plan around [centre] with the default flight window. */
    suspend fun start(centre: LonLat) {
        // The whole state is replaced, so drone, corners, message and filed id are cleared.
        _state.value = QuickPlanState(centre = centre, window = QuickPlanDefaults.window(clock(), zone))
        edited()
    }

    suspend fun pickDrone(id: String) = update { it.copy(droneId = id) }.also { edited() }

    suspend fun moveCentre(to: LonLat) = update { it.copy(centre = to) }.also { edited() }

    /** A radius that [RadiusLimit] rejects only sets the message; the area stays as it was. */
    suspend fun changeRadius(deltaM: Double) {
        val next = _state.value.radiusM + deltaM
        // A zero or negative radius is ignored without any message.
        if (next <= 0) return
        // A rejected radius sets the message but skips edited, so the current check stays.
        RadiusLimit.violation(next, "m")?.let { return update { s -> s.copy(message = it) } }
        update { it.copy(radiusM = next) }
        edited()
    }

    // MARK: - Polygon

    /**
     * Turn the circle into an editable polygon seeded from its ring. While the area is a polygon,
     * [QuickPlanState.radiusM] is ignored.
     */
    suspend fun toPolygon() {
        val seed = _state.value.centre ?: return
        // The last seeded point is dropped so the stored corners never repeat the first one. Every
        // reader closes the ring itself by appending the first corner.
        update { it.copy(corners = PolygonEdit.seedFromCircle(seed, it.radiusM).dropLast(1)) }
        edited()
    }

    suspend fun toCircle() = update { it.copy(corners = null) }.also { edited() }

    suspend fun moveNearestCorner(to: LonLat) {
        val corners = _state.value.corners ?: return
        val nearest = corners.indices.minBy { distance(corners[it], to) }
        moveCornerAt(nearest, to)
    }

    suspend fun moveCornerAt(index: Int, to: LonLat) {
        val corners = _state.value.corners ?: return
        // index must lie within corners, otherwise the write throws.
        update { it.copy(corners = corners.toMutableList().also { c -> c[index] = to }) }
        edited()
    }

    suspend fun addCorner(at: LonLat) {
        val corners = _state.value.corners ?: return
        // Insert on the edge that pays least for a dot placed beside it.
        val edge = corners.indices.minBy { i ->
            val a = corners[i]; val b = corners[(i + 1) % corners.size]
            // This is the detour a new corner adds on edge i. If a and b are 100 m apart and the
            // dot lies on their midpoint, the cost is 50 + 50 − 100 = 0.
            distance(a, at) + distance(at, b) - distance(a, b)
        }
        // The corner goes right after a, between a and b. The wrap-around edge from the last
        // corner to the first appends it at the end.
        update { it.copy(corners = corners.toMutableList().also { c -> c.add(edge + 1, at) }) }
        edited()
    }

    suspend fun removeNearestCorner(to: LonLat) {
        val corners = _state.value.corners ?: return
        // Three corners is the minimum, so removal stops there.
        if (corners.size <= 3) return // a polygon under three sides is no longer an area
        val nearest = corners.indices.minBy { distance(corners[it], to) }
        update { it.copy(corners = corners.toMutableList().also { c -> c.removeAt(nearest) }) }
        edited()
    }

    /** File the checked area as a *flying* mission. */
    suspend fun create() {
        val s = _state.value
        // This guards against a second filing while one is in flight.
        if (s.creating) return
        if (!canCreate) return update { it.copy(message = whyNotReady(it)) }
        val req = request(s) ?: return
        val day = clock().atZone(zone).toLocalDate()
        // If the request cannot be built, this returns without any message.
        val fly = QuickFlyRequest.build(s.check, req, day, zone) ?: return
        update { it.copy(creating = true, message = null) }
        when (val outcome = api.quickFly(fly)) {
            is CallOutcome.Ok -> update {
                it.copy(creating = false, createdPlanId = outcome.value)
            }
            is CallOutcome.Failed -> update { it.copy(creating = false, message = outcome.message) }
            CallOutcome.Offline -> update { it.copy(creating = false, message = NO_NETWORK_CREATE) }
            CallOutcome.SessionExpired -> update {
                it.copy(creating = false, message = "Session expired — sign in after landing")
            }
            CallOutcome.Gone -> update {
                it.copy(creating = false, message = "The mission could not be created")
            }
        }
    }

    /** True when the area is complete, not yet filed and its check allows a mission request. */
    val canCreate: Boolean
        get() {
            val s = _state.value
            val req = request(s) ?: return false
            // A filed or filing plan cannot be filed again.
            if (s.creating || s.createdPlanId != null) return false
            val day = clock().atZone(zone).toLocalDate()
            return QuickFlyRequest.build(s.check, req, day, zone) != null
        }

    /**
     * Leave. [keepCreated] keeps the drawn area on the shared map when a mission was filed;
     * otherwise every shape this model drew comes down.
     */
    suspend fun close(keepCreated: Boolean = true) {
        closed = true
        // The drawn area stays only when a mission was filed and the caller keeps it.
        if (_state.value.createdPlanId == null || !keepCreated) map.remove(shapeIds)
        shapeIds = emptyList()
    }

    // MARK: - Internals

    /** A pin, radius or vertex moved: the old verdict is stale and a new check follows. */
    private suspend fun edited() {
        val s = _state.value
        val message = s.corners?.let { 
            PolygonEdit.invalidReason(it + it.first())
        }
        // Only check an area that is valid and complete.
        val asked = request(s).takeIf { message == null }
        val reason = message ?: when {
            s.droneId == null -> "Pick a drone to check this area"
            !online.value -> NO_NETWORK_CHECK
            else -> null
        }
        update {
            it.copy(
                check = if (asked == null || reason != null) {
                    // A new request id makes any answer still in flight stale.
                    CheckState(requestId = it.check.requestId + 1)
                } else {
                    it.check
                },
                message = reason,
            )
        }
        // The area is drawn in blue while unchecked. It is recoloured by verdict once the check
        // completes.
        redraw(MapColor.BLUE)
        if (asked == null || reason != null) return
        // The new check is built from the state after the update above, so it follows the current
        // request id.
        val pending = _state.value.check.started(asked)
        update { it.copy(check = pending) }

        val outcome = api.check(asked)
        // The model was closed while the check was in flight, so the answer is dropped.
        if (closed) return
        when (outcome) {
            is CallOutcome.Ok -> _state.value.check.completed(pending.requestId, outcome.value, clock())
            is CallOutcome.Failed -> _state.value.check.failed(pending.requestId, outcome.message)
            CallOutcome.Offline -> _state.value.check.failed(pending.requestId, NO_NETWORK_CHECK)
            CallOutcome.SessionExpired ->
                _state.value.check.failed(pending.requestId, "Session expired — sign in after landing")
            CallOutcome.Gone -> _state.value.check.failed(pending.requestId, "Airspace check unavailable")
        }.let { if (it === _state.value.check) return else update { s -> s.copy(check = it, message = it.error) } }

        redraw(PlanListModel.colorOf(_state.value.check.result?.verdict))
    }

    /** Replace the drawn area with the current one in [color]. */
    private suspend fun redraw(color: MapColor) {
        if (closed) return
        val s = _state.value
        val centre = s.centre ?: return
        // The old shape is removed first so only one area shape stays on the map.
        map.remove(shapeIds)
        val ring = s.corners?.let { it + it.first() } ?: CircleRing.of(centre, s.radiusM)
        // If drawPolygon returns null, nothing is tracked and the next removal has nothing to take
        // down.
        shapeIds = listOfNotNull(map.drawPolygon(SHAPE_NAME, ring, color))
    }

    /** The check request for the current area, or `null` while the plan is incomplete. */
    private fun request(s: QuickPlanState): CheckRequest? {
        val centre = s.centre ?: return null
        val drone = s.droneId ?: return null
        val window = s.window ?: return null
        val area = s.corners
            ?.let { 
                PlanArea.Polygon(it + it.first())
            }
            ?: PlanArea.Circle(centre, s.radiusM)
        return CheckRequest.quick(area, QuickPlanDefaults.ALTITUDE_FT,
            window, pilotId, drone)
    }

    private inline fun update(f: (QuickPlanState) -> QuickPlanState) =
        _state.value.let { _state.value = f(it) }

    companion object {
        const val NO_NETWORK_CHECK = "No network — airspace not checked"
        const val NO_NETWORK_CREATE = "No network — mission not created"
        const val SHAPE_NAME = "wilco-plan:quick:area"

        /** Local metres — enough to tell a vertex from its neighbour. */
        private fun distance(a: LonLat, b: LonLat): Double {
            // This is a flat approximation. At 60° latitude, 0.001° of longitude gives 111,320 ×
            // 0.5 × 0.001 ≈ 55.7 m.
            val dx = (a.lon - b.lon) * M_PER_DEG_LON_AT_EQUATOR * Math.cos(Math.toRadians(a.lat))
            val dy = (a.lat - b.lat) * M_PER_DEG_LAT
            return Math.hypot(dx, dy)
        }
    }
}
