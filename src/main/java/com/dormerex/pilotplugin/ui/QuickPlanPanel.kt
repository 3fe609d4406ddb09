package com.dormerex.pilotplugin.ui

import android.content.Intent
import android.util.Log
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.dormerex.pilotplugin.App
import com.dormerex.pilotplugin.data.Drone
import com.dormerex.pilotplugin.data.Pilot
import com.dormerex.pilotplugin.domain.CheckPhase
import com.dormerex.pilotplugin.domain.LonLat
import com.dormerex.pilotplugin.domain.WindowLabel
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ShapeDescriptor
import dji.open.pilot.base.ui.model.VisibilityType
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import dji.v5.ux.remoteview.RemoteButton
import dji.v5.ux.remoteview.RemoteLinearLayout
import dji.v5.ux.remoteview.RemoteText
import dji.v5.ux.remoteview.RemoteViewHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Quick Mission — the floating box shown over the Pilot map.
 *
 * A circle over the Pilot map's centre by default, with a polygon option, a live airspace
 * check, one button to save it in RPAS WILCO, and a button that opens the Advisory.
 */
object QuickPlanPanel {

    private const val TAG = "QuickPlanPanel"

    /**
     * SupervisorJob keeps one failed edit or filing job from cancelling the others and the state
     * watch. Main.immediate runs work inline when already on the main thread, so the controls are
     * only touched from the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow<QuickPlanState?>(null)
    val state: StateFlow<QuickPlanState?> = _state

    private var model: QuickPlanModel? = null
    private var watch: Job? = null
    // The drone the open mission is for; an edit that starts the model picks it.
    private var droneId = ""

    // Whether the filed mission was also linked and drawn on the map.
    @Volatile
    private var filedAndLinked = false

    // Controls updated as the state changes.
    private lateinit var verdict: RemoteText
    private lateinit var detail: RemoteText
    private lateinit var statusBox: RemoteLinearLayout
    private lateinit var shapeToggle: RemoteButton
    private lateinit var create: RemoteButton
    /**
     * Empty until draw() runs; refresh() only runs after the panel is drawn.
     */
    private var polygonRowId = ""
    private var editRowIds: List<String> = emptyList()

    /**
     * Replaces any open quick mission with a new one for [drone].
     */
    fun open(drone: Drone) = scope.launch {
        val app = App.instance
        val session = app.session ?: return@launch

        // Close the previous model before replacing it, so only one quick mission is ever live.
        model?.close()
        // A new mission must not inherit the previous one's linked status.
        filedAndLinked = false

        val m = QuickPlanModel(
            app.api,
            app.pilotMap,
            app.online,
            app.clock,
            app.zone,
            session.userId,
        )
        model = m
        droneId = drone.id

        draw(drone)

        // Bring the map forward: the panel floats over it.
        Pilot.openPilotMap()

        // Cancel the previous collector so two models never write to the same controls. The new
        // one is a child of this open() job.
        watch?.cancel()
        watch = launch {
            m.state.collect {
                _state.value = it
                refresh(it)
            }
        }

        // Start from the map centre, waiting up to ten seconds for Pilot to report one.
        val centre = withTimeoutOrNull(10_000) { Pilot.mapCentre.filterNotNull().first() }
        // The model stays unstarted here; the first edit starts it at the crosshair.
        if (centre == null) {
            setStatus("Waiting for the map", "Open the Pilot map, then tap Set centre")
            return@launch
        }
        m.start(centre)
        m.pickDrone(drone.id)
    }

    // ── Panel ────────────────────────────────────────────────────────────────

    private fun draw(drone: Drone) {
        val helper = RemoteViewHelper.floatingBoxHelper
        helper.clearLayout()
        helper.setPageLayoutParamWrapContent()

        val root = helper.createLinearLayoutVertical()
        // Sizes take Android's layout values.
        root.setWidth(MATCH_PARENT)
        root.setHeight(WRAP_CONTENT)
        root.setPadding(8, 8, 8, 8)
        root.setBackgroundShape(
            ShapeDescriptor.Builder().fillColor(PANEL).cornerRadius(10f).build()
        )
        root.addToRoot(null)

        // ── Header: what this is, which aircraft, and a close button ──
        val header = helper.createLinearLayoutHorizontal()
        header.setWidth(MATCH_PARENT); header.setHeight(WRAP_CONTENT)
        root.addToRemote(header, margin())

        val titles = helper.createLinearLayoutVertical()
        // Zero width with weight 1 lets the titles take all the space the close button leaves.
        titles.setWidth(0); titles.setHeight(WRAP_CONTENT)
        header.addToRemote(titles, WidgetLayoutParam().apply { weight = 1f })

        titles.addToRemote(label(helper, "Quick Mission", 15f, WHITE, bold = true))

        val aircraft = Pilot.aircraft.value
        titles.addToRemote(
            label(
                helper,
                "Aircraft: ${aircraft ?: "not connected"} · RPAS WILCO drone: ${drone.label}",
                11f, MUTED,
            ),
        )

        header.addToRemote(
            button(helper, "✕", GREY) { close() }.apply { setWidth(40) },
            margin(),
        )

        // ── Status box ────────────────────────────────────────────────────────
        statusBox = helper.createLinearLayoutVertical()
        statusBox.setWidth(MATCH_PARENT); statusBox.setHeight(WRAP_CONTENT)
        statusBox.setPadding(8, 6, 8, 6)
        statusBox.setBackgroundShape(
            ShapeDescriptor.Builder().fillColor(Ui.NEUTRAL).cornerRadius(8f).build()
        )
        root.addToRemote(statusBox, margin())

        verdict = label(helper, "Waiting for the Pilot map…", 15f, WHITE, bold = true)
        detail = label(helper, "Pan the map: the centre crosshair places the mission", 11f, WHITE)
        statusBox.addToRemote(verdict)
        statusBox.addToRemote(detail)

        // ── Shape and size ────────────────────────────────────────────────────
        // Every edit acts on Pilot's map centre, the crosshair position.
        val circleRow = buttons(
            helper, root,
            Triple("Set centre", GREY) { edit { m, at -> m.moveCentre(at) } },
            Triple("− ${RADIUS_STEP_M.toInt()} m", GREY) { edit { m, _ -> m.changeRadius(-RADIUS_STEP_M) } },
            Triple("+ ${RADIUS_STEP_M.toInt()} m", GREY) { edit { m, _ -> m.changeRadius(RADIUS_STEP_M) } },
        )

        shapeToggle = button(helper, "Switch to polygon", GREY) {
            // The toggle picks its direction from the state at tap time: no corners means the
            // mission is a circle.
            edit { m, _ -> if (m.state.value.corners == null) m.toPolygon() else m.toCircle() }
        }
        root.addToRemote(shapeToggle, margin())

        val polygonRow = helper.createLinearLayoutVertical()
        polygonRow.setWidth(MATCH_PARENT); polygonRow.setHeight(WRAP_CONTENT)
        root.addToRemote(polygonRow, margin())
        polygonRow.addToRemote(label(helper, "Corner nearest the crosshair", 11f, MUTED), margin())
        buttons(
            helper, polygonRow,
            Triple("Add", GREY) { edit { m, at -> m.addCorner(at) } },
            Triple("Move", GREY) { edit { m, at -> m.moveNearestCorner(at) } },
            Triple("Drop", GREY) { edit { m, at -> m.removeNearestCorner(at) } },
        )
        // Kept by id because its visibility is later changed through helper.updateView, which
        // addresses views by id.
        polygonRowId = polygonRow.id
        polygonRow.setVisibility(VisibilityType.GONE)

        // Hidden once the mission is filed: there is nothing left to edit.
        editRowIds = listOf(circleRow.id, shapeToggle.id)

        // ── The two things this panel is for ─────────────────────────────────
        create = button(helper, "Create Mission", BLUE) { file() }
            .apply { setHeight(44) }
        root.addToRemote(create, margin())

        buttons(
            helper, root,
            Triple("Advisory", GREY) { showAdvisory() },
        )
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    private fun edit(block: suspend (QuickPlanModel, LonLat) -> Unit): Job = scope.launch {
        val m = model ?: return@launch
        // Once a plan is created, the shape is frozen, and every edit is ignored.
        if (m.state.value.createdPlanId != null) return@launch
        val at = Pilot.mapCentre.value
            ?: return@launch setStatus("No map position", "Pilot has not reported the map centre yet")
        // The first edit places the mission at the crosshair, for the drone the panel opened with.
        if (m.state.value.centre == null) { m.start(at); m.pickDrone(droneId) }
        block(m, at)
    }

    private fun file(): Job = scope.launch {
        val m = model ?: return@launch
        m.create()
        // No plan id means filing did not produce a plan; the state watch has already shown
        // whatever the model reported.
        val planId = m.state.value.createdPlanId ?: return@launch

        // Link the new plan so that it is drawn on the map.
        val plans = App.instance.plans
        plans.load()
        plans.link(planId)
        // Only a plan confirmed as linked marks the mission as drawn and closes the model. If
        // linking did not take, the flag stays false and the model stays open.
        if (plans.state.value.linked?.id == planId) {
            filedAndLinked = true
            m.close(false)
        }
        // filedAndLinked lives outside the model's state, so setting it emits nothing. Redraw
        // explicitly so the filed line can say the mission is drawn on the map.
        refresh(m.state.value)
    }

    private fun refresh(s: QuickPlanState) {
        val check = s.check.result
        val shape = if (s.corners == null) {
            "Circle · ${s.radiusM.toInt()} m"
        } else {
            "Polygon · ${s.corners.size} corners"
        }
        // Falls back from the reported status text to the controlled flag, and reads as
        // uncontrolled when there is no check result at all.
        val airspace = check?.airStatus
            ?: check?.takeIf { it.controlled }?.let { "Controlled airspace" }
            ?: "Uncontrolled airspace"

        // The branch order sets priority: a filed plan outranks filing in progress, which outranks
        // a running check, then a message, then a finished check.
        when {
            s.createdPlanId != null -> {
                setStatus("✓ Mission filed", filedLine(s), filedGreen)
            }
            s.creating -> setStatus("Filing mission…", shape)
            s.check.phase == CheckPhase.CHECKING ->
                setStatus("Checking airspace…", shape)
            s.message != null -> setStatus(s.message, shape, alertOrange)
            s.check.phase == CheckPhase.DONE -> setStatus(
                Ui.verdictLabel(check?.verdict),
                "$shape · $airspace" +
                    if (check?.navCanadaRequired == true) " · NAV CANADA authorization required" else "",
                Ui.verdictColor(check?.verdict),
            )
            else -> setStatus("Not checked", shape)
        }

        val helper = RemoteViewHelper.floatingBoxHelper

        // Filed once the model reports a created plan.
        val filed = s.createdPlanId != null

        val shapeLabel = if (s.corners == null) "Switch to polygon" else "Back to circle"
        shapeToggle.setText(shapeLabel)
        shapeToggle.syncToRemote()

        // The corner row is for drawing a polygon, not for adjusting one already filed.
        helper.updateView(
            polygonRowId,
            RemoteViewProperty.VISIBILITY,
            if (s.corners != null && !filed) VISIBLE else GONE,
        )
        editRowIds.forEach {
            helper.updateView(it, RemoteViewProperty.VISIBILITY, if (filed) GONE else VISIBLE)
        }

        // Read from the current model rather than the state, so after discard() there is nothing
        // ready to create.
        val ready = model?.canCreate == true
        create.setText(
            when {
                filed -> "Mission filed ✓"
                s.creating -> "Filing…"
                ready -> "Create Mission"
                // Greyed rather than hidden: the button stays and says why nothing happens yet.
                else -> "Create Mission (waiting for check)"
            },
        )
        create.setBackgroundShape(
            ShapeDescriptor.Builder()
                .fillColor(if (ready) BLUE else Ui.PRIMARY_DIM)
                .cornerRadius(8f).build()
        )
        create.syncToRemote()
    }

    private fun filedLine(s: QuickPlanState): String {
        // Without a time window there is no date or window to show.
        val window = s.window ?: return "Saved in RPAS WILCO"
        // The date comes from the App's clock and zone, not the device's.
        val zone = App.instance.zone
        // The date is today on the App's clock in its zone. It is the date the window label is
        // built around, not a date taken from the plan.
        val date = App.instance.clock().atZone(zone).toLocalDate()
        val channel = when {
            filedAndLinked -> "saved in RPAS WILCO and drawn on the map"
            else -> "saved in RPAS WILCO"
        }
        return "Mission $date · ${WindowLabel.of(window.start, window.end, date, zone)} · $channel"
    }

    private val filedGreen = Ui.SUCCESS
    private val alertOrange = Ui.WARNING

    private fun setStatus(title: String, line: String, boxColor: Int = Ui.NEUTRAL) {
        // Nothing to update before the panel has been drawn.
        if (!::verdict.isInitialized) return
        verdict.setText(title); verdict.syncToRemote()
        detail.setText(line); detail.syncToRemote()
        statusBox.setBackgroundShape(
            ShapeDescriptor.Builder().fillColor(boxColor).cornerRadius(8f).build()
        )
        statusBox.syncToRemote()
    }

    /**
     * Opens the Advisory screen, telling it whether the quick mission was filed and linked.
     */
    private fun showAdvisory() {
        val app = App.instance
        // Tells the Advisory whether to use the linked, filed plan or the unfiled quick mission.
        val source = if (filedAndLinked) AdvisoryActivity.SOURCE_LINKED else AdvisoryActivity.SOURCE_QUICK
        app.startActivity(
            Intent(app, AdvisoryActivity::class.java)
                .putExtra(AdvisoryActivity.EXTRA_SOURCE, source)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // The class name must be set before openPlugin() so the plugin opens on the Advisory
        // rather than its last screen.
        Pilot.currentActivityClassName = AdvisoryActivity::class.java.name
        Pilot.openPlugin()
    }

    // ── Close ────────────────────────────────────────────────────────────────

    private fun close() = scope.launch {
        // Release the panel first, then switch the plugin back to its main screen.
        discard()
        // Bring the plugin's own interface back on top of the map.
        Pilot.currentActivityClassName = MainActivity::class.java.name
        Pilot.openPlugin()
    }

    /**
     * Release everything this panel holds, for teardown from outside it as well as from its
     * own close button.
     */
    suspend fun discard() {
        model?.close()
        model = null
        watch?.cancel()
        // A null state tells observers that no quick mission is open.
        _state.value = null
        filedAndLinked = false
        RemoteViewHelper.floatingBoxHelper.clearLayout()
        Log.i(TAG, "closed")
    }

    // ── Remote-view widget helpers ───────────────────────────────────────────

    private fun buttons(
        helper: RemoteViewHelper,
        parent: RemoteLinearLayout,
        vararg specs: Triple<String, Int, () -> Unit>,
    ): RemoteLinearLayout {
        val row = helper.createLinearLayoutHorizontal()
        row.setWidth(MATCH_PARENT); row.setHeight(WRAP_CONTENT)
        parent.addToRemote(row, margin())

        specs.forEach { (text, colour, action) ->
            val cell = button(helper, text, colour, action)
            // Zero width with weight 1 gives every button in the row an equal share, for example
            // three buttons each take a third.
            cell.setWidth(0)
            row.addToRemote(cell, WidgetLayoutParam().apply { weight = 1f; setMargin(2, 0, 2, 0) })
        }
        return row
    }

    private fun button(
        helper: RemoteViewHelper,
        text: String,
        colour: Int,
        action: () -> Unit,
    ): RemoteButton {
        val b = helper.createButton()
        b.setText(text)
        b.setWidth(MATCH_PARENT)
        b.setHeight(38)
        b.setTextSize(12f)
        b.setTextColor(WHITE)
        b.setFontStyle(FontStyleType.BOLD)
        b.setBackgroundShape(
            ShapeDescriptor.Builder().fillColor(colour).cornerRadius(8f).build()
        )
        b.setOnClickListener { action() }
        return b
    }

    private fun label(
        helper: RemoteViewHelper,
        text: String,
        size: Float,
        colour: Int,
        bold: Boolean = false,
    ): RemoteText {
        val t = helper.createText()
        t.setText(text)
        t.setTextSize(size)
        t.setTextColor(colour)
        t.setWidth(MATCH_PARENT)
        if (bold) t.setFontStyle(FontStyleType.BOLD)
        return t
    }

    private fun margin(): WidgetLayoutParam = WidgetLayoutParam().apply { setMargin(2, 3, 2, 3) }

    /**
     * Used both as the step and in the button text, where toInt() shows it as "50 m".
     */
    private const val RADIUS_STEP_M = 50.0

    // Android view visibility values, as updateView takes them.
    private const val VISIBLE = "0"
    private const val GONE = "8"

    private const val WHITE = Ui.TEXT
    private const val MUTED = Ui.MUTED
    private const val GREY = Ui.LINE
    private const val BLUE = Ui.PRIMARY
    /**
     * The alpha byte 0xEE leaves the panel slightly translucent over the map.
     */
    private const val PANEL = 0xEE0E1320.toInt()
}
