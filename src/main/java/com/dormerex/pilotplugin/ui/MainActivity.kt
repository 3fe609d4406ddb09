/*
 * Shows the mission list and ties it to the shared state in App. Without a session it hands off to
 * the sign-in screen before building anything. Otherwise it builds a fixed header, a quick-mission
 * area and a list container. While started, it reloads the plans and rebuilds the list from
 * scratch whenever the plan state, or DJI Pilot's connection, registration or map centre, changes.
 * Taps go back to app.plans (link, unlink) or to QuickPlanPanel, and sign-out clears App before
 * the sign-in screen opens.
 */
package com.dormerex.pilotplugin.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dormerex.pilotplugin.App
import com.dormerex.pilotplugin.R
import com.dormerex.pilotplugin.data.CallOutcome
import com.dormerex.pilotplugin.data.Drone
import com.dormerex.pilotplugin.data.Pilot
import com.dormerex.pilotplugin.data.stroke
import com.dormerex.pilotplugin.domain.LonLat
import com.dormerex.pilotplugin.domain.MapOffset
import com.dormerex.pilotplugin.domain.WindowLabel
import dji.open.pilot.client.manager.ServerState
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The mission list: missions of the next 24 hours and those that ended today, the one linked to
 * the Pilot map, and the way into Quick Mission.
 */
class MainActivity : AppCompatActivity() {

    private val app get() = App.instance
    private lateinit var status: TextView
    private lateinit var quickBox: LinearLayout
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return skips both the views and the collecting coroutine, so render never runs
        // against unset lateinit views.
        if (app.session == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }
        val body = column(20).apply { setBackgroundColor(Ui.BG) }
        body.add(row().apply {
            add(image(R.drawable.rpas_logo, 40))
            add(View(this@MainActivity), 0, 1f)
            add(iconButton(R.drawable.ic_logout, "Sign out") { signOut() }, 4)
        })
        // Starts empty; render fills it with at most one warning and hides it when there is none.
        status = text("", 14f, Ui.WARNING)
        body.add(status, 4)
        body.add(button("Quick Mission", icon = R.drawable.ic_zap) { quickMission() }, 4)
        // Holds either one quick-mission message or that message followed by drone cards;
        // quickMessage clears it first each time.
        quickBox = column()
        body.add(quickBox)
        list = column()
        body.add(list)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.BG)
            isFillViewport = true
            addView(body)
        })

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each time the list comes to the front it is loaded again, and a linked mission
                // deleted meanwhile comes off the map.
                launch {
                    // An identity test against the current App: plans.start runs once per App
                    // instance even when this screen is recreated, while load and refreshLinked
                    // run on every return to STARTED.
                    if (startedFor !== app) {
                        startedFor = app
                        app.plans.start()
                    }
                    app.plans.load()
                    app.plans.refreshLinked()
                }
                // combine waits for a first value from all four flows, then redraws on any change;
                // the work is done in the transform, so collect needs no body.
                combine(app.plans.state, Pilot.serverState, Pilot.registered, Pilot.mapCentre) { s, server, registered, centre ->
                    render(s, server, registered, centre)
                }.collect {}
            }
        }
    }

    private fun render(s: PlanListState, server: ServerState, registered: Boolean, centre: LonLat?) {
        // Checked in order: a disconnected server hides the registration warning, so only one line
        // shows.
        status.text = when {
            server != ServerState.CONNECTED -> "DJI Pilot is not connected"
            !registered -> "Not registered with DJI Pilot"
            else -> ""
        }
        status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE

        // The list is rebuilt in full on every emission, so no old card or click listener
        // survives.
        list.removeAllViews()
        s.linked?.let { linked ->
            list.add(card(Ui.CARD_RAISED).apply {
                add(text("ON THE PILOT MAP", 12f, Ui.MUTED, true))
                add(text(linked.title.ifBlank { "Untitled mission" }, 18f, bold = true))
                val verdict = linked.result?.verdict
                // The label prefers the verdict when a result exists, then the link error, then
                // the no-verdict label; the colour comes from the verdict alone, which is null
                // without a result.
                add(chip(linked.result?.let { Ui.verdictLabel(verdict) } ?: linked.error ?: Ui.verdictLabel(null),
                    Ui.verdictColor(verdict)), 2)
                // No line is added when the mission has no centre or hint returns null; Pilot's
                // map centre may itself still be null here.
                linked.centre?.let { MapOffset.hint(centre, it) }?.let {
                    add(text("The mission is $it of the map view", 14f, Ui.MUTED))
                }
                add(row().apply {
                    add(button("Advisory") {
                        startActivity(Intent(this@MainActivity, AdvisoryActivity::class.java)
                            .putExtra(AdvisoryActivity.EXTRA_SOURCE, AdvisoryActivity.SOURCE_LINKED))
                    }, 4, 1f)
                    add(button("Remove from map", Ui.LINE) { lifecycleScope.launch { app.plans.unlink() } }, 4, 1f)
                })
            }, 4)
        }

        when {
            // Loading takes precedence: the offline note shows only when not loading.
            s.loading -> list.add(text("Loading missions…", 14f, Ui.MUTED), 4)
            s.offline -> list.add(text("No network", 14f, Ui.WARNING), 4)
        }
        s.message?.let { list.add(text(it, 14f, Ui.ERROR), 4) }
        // An error message replaces the empty-list note rather than appearing beside it.
        if (s.isEmpty && s.message == null) {
            list.add(text("No missions in the next 24 hours or earlier today", 14f, Ui.MUTED), 4)
        }

        // Today's date from the app clock in the app zone, passed to WindowLabel with each row's
        // start and end.
        val today = app.clock().atZone(app.zone).toLocalDate()
        for ((title, rows) in listOf("Next 24 hours" to s.upcoming, "Ended today" to s.earlierToday)) {
            if (rows.isEmpty()) continue
            list.add(text(title, 15f, Ui.MUTED, true), 4)
            rows.forEach { r ->
                list.add(stripeCard(PlanListModel.colorOf(s.verdicts[r.id]).stroke).apply {
                    add(column(12).apply {
                        add(text(r.title.ifBlank { "Untitled mission" }, 16f, bold = true))
                        add(text(WindowLabel.of(r.start, r.end, today, app.zone), 14f, Ui.MUTED))
                    }, 0, 1f)
                    add(image(R.drawable.ic_chevron, 24), 8)
                    setOnClickListener { lifecycleScope.launch { app.plans.link(r.id) } }
                }, 4)
            }
        }
    }

    private fun quickMission() {
        // With no session the quick mission stops at the expired message without any network call.
        val session = app.session ?: return quickMessage(PlanListModel.SESSION_EXPIRED)
        quickMessage("Loading your drones…")
        lifecycleScope.launch {
            // Each CallOutcome gets its own message; only a non-empty Ok list leads to the drone
            // picker.
            when (val drones = app.api.drones(session.userId)) {
                is CallOutcome.Ok ->
                    if (drones.value.isEmpty()) quickMessage("No drones in your RPAS WILCO account")
                    else pickDrone(drones.value)
                CallOutcome.Offline -> quickMessage("No network")
                CallOutcome.SessionExpired -> quickMessage(PlanListModel.SESSION_EXPIRED)
                is CallOutcome.Failed -> quickMessage(drones.message)
                CallOutcome.Gone -> quickMessage("Could not load your drones")
            }
        }
    }

    private fun pickDrone(drones: List<Drone>) {
        quickMessage("Choose the drone for this mission")
        drones.forEach { drone ->
            quickBox.add(card().apply {
                add(text(drone.label, 16f, bold = true))
                if (drone.detail.isNotBlank()) add(text(drone.detail, 14f, Ui.MUTED))
                setOnClickListener {
                    // Clearing the box first removes the prompt and every drone card before
                    // QuickPlanPanel takes over.
                    quickBox.removeAllViews()
                    QuickPlanPanel.open(drone)
                }
            }, 4)
        }
    }

    private fun quickMessage(message: String) {
        quickBox.removeAllViews()
        quickBox.add(text(message, 14f, Ui.MUTED), 4)
    }

    /**
     * App.signedOut finishes before the sign-in screen starts, so that screen finds no session.
     */
    private fun signOut() = lifecycleScope.launch {
        app.signedOut()
        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
        finish()
    }

    private companion object {
        /** The app run whose leftover overlays were cleared: once per run. */
        var startedFor: App? = null
    }
}
