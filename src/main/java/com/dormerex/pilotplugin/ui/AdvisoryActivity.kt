/*
 * Shows a read-only advisory screen for one mission. On create it sends the user to login when
 * there is no session. Otherwise it builds a scrolling column and subscribes to either the Quick
 * Mission panel state or the linked plan state, mapping each emission into a Shown snapshot. Every
 * emission is passed to render, which rebuilds the column from scratch: a header, a verdict card,
 * the flight window, and counted sections for notes, airspaces, aerodromes and NOTAMs. Aerodrome
 * distances combine centreOf, which reads the request body as a point or a ring, with distanceM.
 */
package com.dormerex.pilotplugin.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.dormerex.pilotplugin.App
import com.dormerex.pilotplugin.R
import com.dormerex.pilotplugin.data.Pilot
import com.dormerex.pilotplugin.domain.CheckRequest
import com.dormerex.pilotplugin.domain.CheckResult
import com.dormerex.pilotplugin.domain.LonLat
import com.dormerex.pilotplugin.domain.M_PER_DEG_LAT
import com.dormerex.pilotplugin.domain.M_PER_DEG_LON_AT_EQUATOR
import com.dormerex.pilotplugin.domain.PolygonEdit
import com.dormerex.pilotplugin.domain.WindowLabel

import java.time.Instant
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Full advisory for the mission the pilot is looking at.
 */
class AdvisoryActivity : AppCompatActivity() {

    /**
     * A getter rather than a stored field, so App.instance is read again on every access.
     */
    private val app get() = App.instance
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no session, finish and return stop before body is assigned, so render never touches
        // the unset lateinit.
        if (app.session == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }
        body = column(20).apply { setBackgroundColor(Ui.BG) }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.BG)
            isFillViewport = true
            addView(body)
        })

        // Quick Mission shows its own advisory instead of the linked mission's.
        val source = if (intent.getStringExtra(EXTRA_SOURCE) == SOURCE_QUICK) {
            // Both branches yield a flow of nullable Shown; a null panel state renders only the
            // header with "No mission".
            QuickPlanPanel.state.map {
                it?.let { q -> Shown("Quick Mission", q.check.request,
                    q.check.result, q.check.error, q.check.checkedAt) }
            }
        } else {
            // A missing linked plan maps to null, and a blank title falls back to "Untitled
            // mission".
            app.plans.state.map { s -> s.linked?.let { Shown(it.title.ifBlank { "Untitled mission" },
                it.request, it.result, it.error, it.checkedAt) } }
        }
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts when it starts again,
            // so the latest state is rendered again on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) { source.collect { render(it) } }
        }
    }

    private data class Shown(
        val title: String, val request: CheckRequest?,
        val result: CheckResult?, val error: String?, val checkedAt: Instant?,
    )

    private fun render(s: Shown?) {
        /**
         * Each emission clears every view and rebuilds the screen rather than updating individual
         * views.
         */
        body.removeAllViews()
        body.add(row().apply {
            add(button("‹  Back", Ui.CARD_RAISED) { finish() }, 4)
            // A weighted spacer with zero width takes the free space, pushing the later buttons to
            // the right edge.
            add(View(this@AdvisoryActivity), 0, 1f)
            add(button("Show on map", Ui.CARD_RAISED) { Pilot.openPilotMap() }, 4)
            add(iconButton(R.drawable.ic_close, "Close and return to DJI Pilot") { Pilot.openPilot() }, 4)
        })
        body.add(column().apply {
            add(text("RPAS WILCO ADVISORY", 12f, Ui.MUTED, true))
            add(text(s?.title ?: "No mission", 20f, bold = true))
        }, 8)
        if (s == null) return

        val result = s.result
        val verdict = result?.verdict
        body.add(column(18).apply {
            background = rounded(Ui.verdictColor(verdict), 14)
            add(text(Ui.verdictLabel(verdict), 30f, bold = true))
            // The branch order matters. A result wins over an error, and with neither the check is
            // shown as still running. Within a result, airStatus is preferred over the controlled
            // flag.
            add(text(when {
                result != null -> result.airStatus?.let { "Airspace: $it" }
                    ?: if (result.controlled) "Controlled airspace" else "Uncontrolled airspace"
                s.error != null -> "Airspace not checked: ${s.error}. Do not treat this as GO."
                else -> "Checking airspace…"
            }, 16f))
            s.checkedAt?.let {
                add(text("Checked ${it.atZone(app.zone).format(HM)} against RPAS WILCO", 13f))
            }
        }, 4)

        s.request?.window?.let { w ->
            body.add(text("Flight window ${WindowLabel.of(w.start, w.end, app.clock().atZone(app.zone).toLocalDate(), app.zone)}",
                14f, Ui.MUTED), 4)
            // Compared with the current app clock; once the window has ended, the warning explains
            // that the NOTAMs still refer to the original window.
            if (w.end.isBefore(app.clock()))
                body.add(text("Window ended — NOTAMs evaluated for the original window",
                    14f, 0xFFF2A900.toInt()), 4)
        }
        /**
         * Without a result, the authorization chip and all four sections are skipped.
         */
        if (result == null) return

        if (result.navCanadaRequired)
            body.add(chip("NAV CANADA authorization required", 0xFFB3261E.toInt()), 4)

        section("Why", result.notes.size) {
            result.notes.forEach { note ->
                add(text(note.title, 16f, bold = true))
                if (note.note.isNotBlank()) add(text(note.note, 15f, Ui.MUTED))
            }
        }
        section("Airspaces", result.airspaces.size) {
            result.airspaces.forEach { a ->
                add(text("${a.name}  ·  Class ${a.cls.ifBlank { "?" }}", 16f, bold = true))
                add(text("${a.floor.ifBlank { "?" }} – ${a.ceiling.ifBlank { "?" }}" +
                    if (a.agency.isNotBlank()) "  ·  ${a.agency}" else "", 14f, Ui.MUTED))
            }
        }
        /**
         * Null when there is no request or when the body has neither point nor ring keys, in which
         * case aerodrome lines omit the distance.
         */
        val centre = s.request?.let { centreOf(it) }
        section("Aerodromes", result.aerodromes.size) {
            result.aerodromes.forEach { ad ->
                val km = if (centre != null && ad.position != null)
                    "  ·  ${"%.1f".format(distanceM(centre, ad.position) / 1000)} km" else ""
                add(text("${ad.name}${if (ad.icao.isNotBlank()) " (${ad.icao})" else ""}$km", 15f))
            }
        }
        section("NOTAMs in the flight window", result.notams.size) {
            result.notams.forEach { nm ->
                val until = nm.end?.let { "until ${it.atZone(app.zone).format(DT)}" } ?: ""
                // Null or blank parts are dropped before joining, so an entry with only a location
                // shows no stray separators.
                add(text(listOf(nm.location, nm.levels, until).filter { !it.isNullOrBlank() }
                    .joinToString("  ·  "), 15f, bold = true))
                if (nm.raw.isNotBlank()) add(text(nm.raw, 13f, Ui.MUTED).apply {
                    typeface = Typeface.MONOSPACE
                })
            }
        }
    }

    // Card with a counted header; shows "None" instead of filling when there is nothing to list.
    private fun section(title: String, count: Int, fill: LinearLayout.() -> Unit) {
        body.add(card().apply {
            add(text("$title ($count)", 15f, Ui.MUTED, true))
            // A count of zero shows "None" and never calls fill, so fill can assume a non-empty
            // list.
            if (count == 0) add(text("None", 15f, Ui.MUTED)) else fill()
        }, 4)
    }

    /**
     * A "latitude" key marks a point request, and longitude must then also be present. Otherwise
     * "coords" is read as a ring of [lon, lat] pairs and reduced to its centroid.
     */
    private fun centreOf(req: CheckRequest): LonLat? {
        req.body["latitude"]?.let {
            return LonLat(req.body["longitude"]!!.jsonPrimitive.double, it.jsonPrimitive.double)
        }
        req.body["coords"]?.jsonArray?.let { ring ->
            return PolygonEdit.centroid(ring.map {
                LonLat(it.jsonArray[0].jsonPrimitive.double, it.jsonArray[1].jsonPrimitive.double)
            })
        }
        return null
    }

    // Flat-earth approximation, rounded to whole metres.
    private fun distanceM(a: LonLat, b: LonLat): Double {
        // Longitude degrees shrink with the cosine of a's latitude; at 60° a degree of longitude
        // counts half its equator length.
        val dx = (a.lon - b.lon) * M_PER_DEG_LON_AT_EQUATOR * cos(Math.toRadians(a.lat))
        val dy = (a.lat - b.lat) * M_PER_DEG_LAT
        // Rounding to whole metres happens here, before the caller converts to kilometres.
        return hypot(dx, dy).roundToInt().toDouble()
    }

    companion object {
        /** Which surface launched the advisory. */
        const val EXTRA_SOURCE = "source"
        /**
         * onCreate compares only against SOURCE_QUICK, so this value and a missing extra both take
         * the linked-plan path.
         */
        const val SOURCE_LINKED = "linked"
        const val SOURCE_QUICK = "quick"
        /**
         * Both formatters are applied after converting instants to app.zone; HM gives a 24-hour
         * clock time.
         */
        private val HM = DateTimeFormatter.ofPattern("HH:mm")
        private val DT = DateTimeFormatter.ofPattern("MMM d HH:mm")
    }
}
