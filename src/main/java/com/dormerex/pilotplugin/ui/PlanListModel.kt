package com.dormerex.pilotplugin.ui

import com.dormerex.pilotplugin.data.CallOutcome
import com.dormerex.pilotplugin.data.MapColor
import com.dormerex.pilotplugin.data.PilotMap
import com.dormerex.pilotplugin.data.WilcoApi
import com.dormerex.pilotplugin.domain.CheckRequest
import com.dormerex.pilotplugin.domain.CheckResult
import com.dormerex.pilotplugin.domain.CircleRing
import com.dormerex.pilotplugin.domain.LonLat
import com.dormerex.pilotplugin.domain.PlanArea
import com.dormerex.pilotplugin.domain.PolygonEdit
import com.dormerex.pilotplugin.domain.Verdict
import com.dormerex.pilotplugin.domain.instant
import com.dormerex.pilotplugin.domain.text
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * The mission list's state machine: load the pilot's plans, colour listed
 * missions by their airspace verdict, and link one mission to the map for an
 * airspace check. Only ever holds one linked plan — linking another first erases
 * the previous overlay.
 *
 * The clock, zone and the network are injected.
 */
class PlanListModel(
    private val api: WilcoApi,
    private val map: PilotMap,
    private val online: StateFlow<Boolean>,
    private val clock: () -> Instant,
    private val zone: ZoneId,
) {
    private val _state = MutableStateFlow(PlanListState())
    val state: StateFlow<PlanListState> = _state
    private var rows: List<PlanRow> = emptyList()

    // Bumped by reset; a running call applies its result only if the generation
    // it started under is still current.
    private var generation: Int = 0

    // Bumped by each link; a link applies its result only if no later link has started.
    private var linking: Int = 0

    /** One-time setup: clear plan overlays an earlier run left behind. */
    suspend fun start() {
        // This prefix matches the names built in draw, so it removes overlays from any plan id.
        map.removeNamed(PilotMap.PREFIX)
    }

    /** (Re)load the mission list. */
    suspend fun load() {
        // Going offline leaves rows, the lists and any linked plan exactly as they were.
        if (!online.value) {
            _state.value = _state.value.copy(offline = true)
            return
        }
        // A new load clears the previous error, and the copy keeps linked and verdicts.
        _state.value = _state.value.copy(offline = false, loading = true, message = null)
        val ticket = generation
        val outcome = api.myPlans()
        // If reset ran while this load was running, its result is stale — apply nothing.
        if (ticket != generation) return
        when (outcome) {
            is CallOutcome.Ok -> {
                val now = clock()
                // The whole row list is replaced. Surveys without an _id, start or end are dropped
                // silently.
                rows = outcome.value.mapNotNull(::row)
                val today = now.atZone(zone).toLocalDate()
                _state.value = _state.value.copy(
                    loading = false,
                    upcoming = rows
                        .filter { it.end > now && it.start < now.plus(Duration.ofHours(24)) }
                        .sortedBy { it.start },
                    // "Ended today" is the local day in the injected zone.
                    earlierToday = rows
                        .filter { it.end <= now && it.end.atZone(zone).toLocalDate() == today }
                        .sortedBy { it.start },
                )
            }
            CallOutcome.Offline ->
                _state.value = _state.value.copy(offline = true, loading = false)
            // Not connectivity and not an empty list — say why the list is behind.
            CallOutcome.SessionExpired ->
                _state.value = _state.value.copy(loading = false, message = SESSION_EXPIRED)
            is CallOutcome.Failed ->
                _state.value = _state.value.copy(loading = false, message = outcome.message)
            // Only stop the spinner.
            CallOutcome.Gone ->
                _state.value = _state.value.copy(loading = false)
        }
    }

    /**
     * Draw [id]'s area coloured by its airspace check, dropping whichever mission
     * was linked before (one linked plan, ever). An area that can't be checked
     * only sets an error.
     */
    suspend fun link(id: String) {
        // An unknown id changes nothing; the current link stays.
        val row = rows.firstOrNull { it.id == id } ?: return
        // Unlink runs before the area is checked, so linking a mission whose area can't be checked
        // still leaves no plan linked.
        unlink()
        // The tickets are taken after unlink, which is itself a suspending call.
        val ticket = generation
        val attempt = ++linking
        val area = PlanArea.fromSurvey(row.survey)
        val request = CheckRequest.forPlan(row.survey)
        // A null request has no Unsupported reason, so the message falls back to "missing window".
        if (area is PlanArea.Unsupported || request == null) {
            _state.value = _state.value.copy(
                message = "This mission's area can't be checked " +
                    "(${(area as? PlanArea.Unsupported)?.reason ?: "missing window"})",
            )
            return
        }
        val outcome = api.check(request)
        // After a reset or a later link the check result is stale; drop it.
        if (ticket != generation || attempt != linking) return
        // Each outcome yields exactly one of a result or an error message.
        val (result: CheckResult?, error: String?) = when (outcome) {
            is CallOutcome.Ok -> outcome.value to null
            is CallOutcome.Failed -> null to outcome.message
            CallOutcome.Offline -> null to "No network — airspace not checked"
            CallOutcome.SessionExpired -> null to SESSION_EXPIRED
            CallOutcome.Gone -> null to "Airspace check unavailable"
        }
        // The area is drawn even when the check failed; a null result draws BLUE.
        val shapes = draw(id, area, colorOf(result?.verdict))
        // A reset or a later link ran while drawing: erase the now-orphaned shapes.
        if (ticket != generation || attempt != linking) { map.remove(shapes); return }
        val linked = LinkedPlan(
            id = id,
            title = row.title,
            survey = row.survey,
            request = request,
            result = result,
            error = error,
            checkedAt = if (result != null) clock() else null,
            shapeIds = shapes,
            centre = centreOf(area),
        )
        _state.value = _state.value.copy(
            linked = linked,
            verdicts = if (result == null) _state.value.verdicts
            else _state.value.verdicts + (id to result.verdict),
            // Only an expired session is surfaced on the list; other errors stay
            // on the linked plan.
            message = if (error == SESSION_EXPIRED) SESSION_EXPIRED else null,
        )
    }

    /**
     * Erase the linked plan's shapes alone — other overlays on the map survive.
     * The verdict is kept: it is a fact about the plan, not about what the map
     * shows.
     */
    suspend fun unlink() {
        val linked = _state.value.linked ?: return
        map.remove(linked.shapeIds)
        _state.value = _state.value.copy(linked = null)
    }

    /**
     * Drop every mission and erase the linked plan's shapes, returning to the
     * initial state.
     */
    suspend fun reset() {
        // Invalidate first: a call already running must not write its result.
        generation++
        unlink()
        // Clearing rows makes any later link call for an old id a no-op until the next load.
        rows = emptyList()
        _state.value = PlanListState()
    }

    /**
     * Re-fetch the linked plan by id. A plan that is gone means it was deleted or
     * access was revoked — the linked overlay is erased and an error shown.
     */
    suspend fun refreshLinked() {
        val linked = _state.value.linked ?: return
        val ticket = generation
        val outcome = api.planDetail(linked.id)
        if (ticket != generation) return // reset ran meanwhile
        when (outcome) {
            CallOutcome.Gone -> {
                // Another plan linked meanwhile stays; the gone plan's shapes are already erased.
                if (_state.value.linked?.id != linked.id) return
                // Unlinking erases the shapes but leaves the plan's verdict and row in place.
                unlink()
                _state.value = _state.value.copy(
                    message = "This mission was deleted or you no longer have access",
                )
            }
            // The overlay stays; the user is told to sign in after landing.
            CallOutcome.SessionExpired ->
                _state.value = _state.value.copy(message = SESSION_EXPIRED)
            else -> {} // nothing to erase
        }
    }

    private suspend fun draw(id: String, area: PlanArea, color: MapColor): List<String> {
        val name = "${PilotMap.PREFIX}$id:area"
        // An Unsupported area gives an empty shape list, so unlink later removes nothing.
        return listOfNotNull(
            when (area) {
                is PlanArea.Circle ->
                    map.drawPolygon(name, CircleRing.of(area.centre, area.radiusM), color)
                is PlanArea.Polygon -> map.drawPolygon(name, area.ring, color)
                is PlanArea.Path -> map.drawPolyline(name, area.points, color)
                is PlanArea.Unsupported -> null
            },
        )
    }

    private fun centreOf(area: PlanArea): LonLat? = when (area) {
        is PlanArea.Circle -> area.centre
        is PlanArea.Polygon -> if (area.ring.isEmpty()) null else PolygonEdit.centroid(area.ring)
        is PlanArea.Path -> if (area.points.isEmpty()) null else PolygonEdit.centroid(area.points)
        is PlanArea.Unsupported -> null
    }

    /**
     * A missing title becomes an empty string rather than dropping the row.
     */
    private fun row(survey: JsonObject): PlanRow? = PlanRow(
        id = survey.text("_id") ?: return null,
        title = survey.text("title").orEmpty(),
        start = survey.instant("start") ?: return null,
        end = survey.instant("end") ?: return null,
        survey = survey,
    )

    private fun update(transform: (PlanListState) -> PlanListState) {
        _state.value = transform(_state.value)
    }

    companion object {
        /** The message an expired session surfaces. */
        const val SESSION_EXPIRED = "Session expired — sign in after landing"

        /**
         * The verdict's map colour — and therefore the list dot's, so the two can
         * never disagree. BLUE means no verdict to colour by, or an UNKNOWN one.
         */
        fun colorOf(verdict: Verdict?): MapColor = when (verdict) {
            null -> MapColor.BLUE
            Verdict.GO -> MapColor.GREEN
            Verdict.WARNING -> MapColor.AMBER
            Verdict.STOP -> MapColor.RED
            Verdict.UNKNOWN -> MapColor.BLUE
        }
    }
}
