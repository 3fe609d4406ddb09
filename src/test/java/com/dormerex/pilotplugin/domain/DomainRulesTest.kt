/*
 * Pins the domain rules with JUnit checks on fixed inputs. It covers the JSON bodies and hashes of
 * airspace check requests, how stored surveys become requests and areas, how check answers parse,
 * and the quick-mission window and filing body. It also covers polygon editing, the check state's
 * request ids and staleness, and the label and limit helpers. The cases run at the fixed instant
 * t0 in the Toronto zone, so local times in the expectations sit five hours behind UTC. The
 * helpers circle and done build a one-hour request and a state whose check of it finished at t0,
 * which the filing cases compare against.
 */
package com.dormerex.pilotplugin.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    private fun obj(s: String) = Json.parseToJsonElement(s).jsonObject
    private val t0 = Instant.parse("2026-12-17T15:00:00Z")
    /**
     * One hour from t0, so request bodies carry start and end millis 3,600,000 apart.
     */
    private val window = FlightWindow(t0, t0.plusSeconds(3600))
    private val zone = ZoneId.of("America/Toronto")
    /**
     * LonLat takes longitude first: −75.7 is the longitude and 45.4 the latitude, as the body's
     * longitude and latitude fields show.
     */
    private val centre = LonLat(-75.7, 45.4)
    private fun circle(radius: Double = 100.0, drone: String = "d") =
        CheckRequest.quick(PlanArea.Circle(centre, radius), 200, window, "p", drone)
    /**
     * Starts a check for req and completes it under the id just issued, at t0, with a fly_status
     * 0, Class G answer; filing needs this finished state.
     */
    private fun done(req: CheckRequest) = CheckState().started(req).let {
        it.completed(it.requestId, CheckResult.parse(obj("""{"fly_status":0,"air_status":"Class G"}""")), t0)
    }

    @Test
    fun checkRequestBodies() {
        val c = circle()
        assertEquals("/api/3/surveys/areaCalculation", c.path)
        assertEquals(c.body.keys.sorted(), c.body.keys.toList())
        // A circle gives polygon_type 0 with centre, radius and unit "m". mission_start_ms is t0
        // in epoch millis, and mission_end_ms is 3,600,000 ms later.
        assertEquals("""{"drone_id":"d","flight_mission_type":0,"latitude":45.4,"longitude":-75.7,"mission_end_ms":1797523200000,""" +
            """"mission_start_ms":1797519600000,"operationaltitude":200,"operationradius":100.0,"pilot_id":"p","polygon_type":0,"radiusunit":"m"}""",
            c.body.toString())
        val path = CheckRequest.quick(PlanArea.Path(listOf(LonLat(1.0, 2.0), LonLat(3.0, 4.0), LonLat(5.0, 6.0))), 200, window, "p", "d")
        assertEquals("/api/3/surveys/areaCalculationCoords", path.path)
        assertEquals("[[1.0,2.0],[3.0,4.0],[5.0,6.0]]", path.body["coords"].toString())
        assertEquals("2", path.body["polygon_type"].toString())
        // Equal requests give equal 64-character hashes, and changing only the drone id changes
        // the hash.
        assertEquals(circle().hash, c.hash)
        assertEquals(64, c.hash.length)
        assertNotEquals(circle(drone = "e").hash, c.hash)
    }

    @Test
    fun surveysBecomeRequestsAndAreas() {
        val survey = """"latitude":45.4,"longitude":-75.7,"operationradius":2,"radiusunit":"nm""""
        assertNull(CheckRequest.forPlan(obj("{$survey}")))
        // start may be {$date: millis} or an ISO string, and both here name the same hour as
        // window. Altitude 150.9 is sent as 150, cut rather than rounded to 151.
        val req = CheckRequest.forPlan(obj("""{$survey,"start":{"${'$'}date":1797519600000},"end":{"${'$'}date":"2026-12-17T16:00:00Z"},"operationaltitude":150.9}"""))!!
        assertEquals(window, req.window)
        assertEquals("150", req.body["operationaltitude"].toString())
        assertEquals("\"\"", req.body["pilot_id"].toString())
        // Radius 2 in "nm" becomes a circle of 2 × 1852 = 3,704 m.
        assertEquals(PlanArea.Circle(centre, 3704.0), PlanArea.fromSurvey(obj("{$survey}")))
        // Unit matching is case-sensitive: "NM" is refused, and the reason names the unit.
        assertEquals(PlanArea.Unsupported("radius unit NM"), PlanArea.fromSurvey(obj("""{"latitude":1,"longitude":2,"operationradius":3,"radiusunit":"NM"}""")))
        assertEquals(PlanArea.Unsupported("missing centre"), PlanArea.fromSurvey(obj("""{"operationradius":3}""")))
        val two = """"polygon_coords":[[1,2],[3,4]]"""
        assertEquals(PlanArea.Polygon(listOf(LonLat(1.0, 2.0), LonLat(3.0, 4.0))), PlanArea.fromSurvey(obj("""{"polygon_type":1,$two}""")))
        assertEquals(PlanArea.Unsupported("path has fewer than 3 points"), PlanArea.fromSurvey(obj("""{"polygon_type":2,$two}""")))
    }

    @Test
    fun checkResultsAndNotamsParse() {
        val r = CheckResult.parse(obj("""{"fly_status":1,"controlled":true,"notes":[{"title":"T"}],
            "airspaces":[{"NAME":"A","CLASS":"C"}],"aerodromes":[{"NAME":"X","ICAO":"CYOW","LATITUDE":45.3},{"NAME":"Y","id":"Y1","ICAO":"Z","LATITUDE":1,"LONGITUDE":2}],
            "intersecting_notams":[{"properties":{"location":"CYRO","lower_fl":50,"upper_fl":245,"end_validity":"2026-12-18T00:00:00Z","start_validity":"soon"}}],
            "nav_canada_authorization_required":"yes"}"""))
        // fly_status 1 maps to WARNING, and an unlisted code such as 7 maps to UNKNOWN.
        assertEquals(Verdict.WARNING, r.verdict)
        assertTrue(r.controlled)
        assertEquals(Note("T", ""), r.notes.single())
        assertEquals(Airspace("A", "C", "", "", ""), r.airspaces.single())
        // A location needs both LATITUDE and LONGITUDE, so X gets null and Y gets LonLat(2.0,
        // 1.0), longitude first. Y's id is used over its ICAO code, and X falls back to ICAO.
        assertEquals(listOf(Aerodrome("X", "CYOW", null), Aerodrome("Y", "Y1", LonLat(2.0, 1.0))), r.aerodromes)
        // An unparsable start_validity ("soon") gives a null start, and levels 50 and 245 are
        // padded to three digits.
        assertEquals(Notam("CYRO", null, Instant.parse("2026-12-18T00:00:00Z"), "FL050–FL245", ""), r.notams.single())
        assertEquals(false, r.navCanadaRequired)
        assertEquals(Verdict.UNKNOWN, CheckResult.parse(obj("""{"fly_status":7}""")).verdict)
    }

    @Test
    fun quickMissionWindowAndFiling() {
        val evening = Instant.parse("2026-12-17T02:00:00Z") // 21:00 in Toronto
        // At 21:00 local, the window starts half an hour later and lasts two hours: 02:30Z–04:30Z
        // is 21:30–23:30 in Toronto.
        assertEquals(FlightWindow(Instant.parse("2026-12-17T02:30:00Z"), Instant.parse("2026-12-17T04:30:00Z")),
            QuickPlanDefaults.window(evening, zone))
        // From 21:30 the window would reach midnight: it starts there.
        assertEquals(FlightWindow(Instant.parse("2026-12-17T05:00:00Z"), Instant.parse("2026-12-17T07:00:00Z")),
            QuickPlanDefaults.window(evening.plusSeconds(1800), zone))

        val req = circle()
        val today = LocalDate.of(2026, 12, 17)
        assertNull(QuickFlyRequest.build(CheckState().started(req), req, today, zone))
        // A finished check of a different area (radius 100 checked, 150 asked) gives no body
        // either.
        assertNull(QuickFlyRequest.build(done(req), circle(150.0), today, zone))
        val fly = QuickFlyRequest.build(done(req), req, today, zone)!!
        // start is UTC with milliseconds, and startLocal is the same instant in the zone: 15:00Z
        // is 10:00 AM in Toronto.
        assertEquals(""""2026-12-17T15:00:00.000Z"""", fly["start"].toString())
        assertEquals(""""December 17, 2026 10:00 AM"""", fly["startLocal"].toString())
        assertEquals("[]", fly["polygon_coords"].toString())
        assertEquals(""""Class G"""", fly["air_status"].toString())
        val ring = listOf(LonLat(0.0, 0.0), LonLat(2.0, 0.0), LonLat(2.0, 4.0), LonLat(0.0, 4.0), LonLat(0.0, 0.0))
        val poly = CheckRequest.quick(PlanArea.Polygon(ring), 200, window, "p", "d")
        val polyFly = QuickFlyRequest.build(done(poly), poly, today, zone)!!
        // The 2 × 4 rectangle is filed at its middle, longitude 1.0 and latitude 2.0, with no
        // radius unit.
        assertEquals(listOf("2.0", "1.0"), listOf(polyFly["latitude"].toString(), polyFly["longitude"].toString()))
        assertNull(polyFly["radiusunit"])
    }

    @Test
    fun polygonEditsAndValidity() {
        val square = listOf(LonLat(0.0, 0.0), LonLat(1.0, 0.0), LonLat(1.0, 1.0), LonLat(0.0, 1.0), LonLat(0.0, 0.0))
        assertNull(PolygonEdit.invalidReason(square))
        assertEquals("Ring is not closed", PolygonEdit.invalidReason(square.dropLast(1)))
        assertEquals("Needs at least 3 corners", PolygonEdit.invalidReason(listOf(square[0], square[1], square[0])))
        assertEquals("Edges cross each other", PolygonEdit.invalidReason(PolygonEdit.moveVertex(square, 0, LonLat(2.0, 0.5))))
        val triangle = PolygonEdit.deleteVertex(square, 3)
        assertEquals(4, triangle.size)
        // Three corners is the floor, so a further delete returns the ring unchanged.
        assertEquals(triangle, PolygonEdit.deleteVertex(triangle, 0))
        // Inserting after index 3 puts the midpoint of (0,1) and (0,0), which is (0, 0.5), at
        // index 4.
        assertEquals(LonLat(0.0, 0.5), PolygonEdit.insertMidpoint(square, 3)[4])
        assertEquals(9, PolygonEdit.seedFromCircle(centre, 100.0).size)
        assertTrue(PolygonEdit.contains(square, LonLat(0.5, 0.5)))
    }

    @Test
    fun checkStateIgnoresLateAnswersAndGoesStale() {
        val first = CheckState().started(circle())
        val second = first.started(circle(150.0))
        val result = CheckResult.parse(obj("{}"))
        // Answers that carry the superseded id, good or failed, leave the state as it is.
        assertEquals(second, second.completed(first.requestId, result, t0))
        assertEquals(second, second.failed(first.requestId, "late"))
        val finished = second.completed(second.requestId, result, t0)
        assertEquals(CheckPhase.DONE, finished.phase)
        assertEquals(CheckPhase.ERROR, finished.failed(second.requestId, "x").phase)
        // A finished check goes stale exactly 1,800 s after its completion time t0, not at 1,799
        // s; a state never checked is never stale.
        assertTrue(finished.isStale(t0.plusSeconds(1800)))
        assertEquals(false, finished.isStale(t0.plusSeconds(1799)))
        assertEquals(false, CheckState().isStale(t0))
    }

    @Test
    fun labelsAndLimits() {
        assertNull(MapOffset.hint(null, centre))
        assertNull(MapOffset.hint(LonLat(-75.71, 45.4), centre))
        // The hint is distance and direction from the first point to the second. Centre lies SW of
        // (−74.0, 46.5), and a point 1° of latitude south of centre gives 111 km N.
        assertEquals("180 km SW", MapOffset.hint(LonLat(-74.0, 46.5), centre))
        assertEquals("111 km N", MapOffset.hint(LonLat(-75.7, 44.4), centre))
        val today = LocalDate.of(2026, 12, 17)
        // 03:00Z–06:00Z on the 18th is 22:00 on the 17th to 01:00 on the 18th in Toronto, hence
        // the labels Today and Tomorrow.
        assertEquals("Today 22:00 – Tomorrow 01:00",
            WindowLabel.of(Instant.parse("2026-12-18T03:00:00Z"), Instant.parse("2026-12-18T06:00:00Z"), today, zone))
        assertEquals("Sat Dec 19 10:00 – 11:00",
            WindowLabel.of(Instant.parse("2026-12-19T15:00:00Z"), Instant.parse("2026-12-19T16:00:00Z"), today, zone))
        assertEquals("DJI Mini 4 Pro", AircraftName.of("DJI_MINI_4_PRO"))
        assertEquals("DJI Matrice 4TD", AircraftName.of("DJI_MATRICE_4D_SERIES", "M4TD"))
        assertEquals("DJI Matrice 4 Series", AircraftName.of("DJI_MATRICE_4_SERIES", "UNKNOWN"))
        assertNull(AircraftName.of("UNKNOWN"))
        // The upper bound is 55,560 m, which is 30 × 1852; it is exclusive in both units, and 0 is
        // refused too.
        assertEquals("Radius must be greater than 0", RadiusLimit.violation(0.0, "m"))
        assertEquals("Radius must be under 55,560 m", RadiusLimit.violation(55560.0, "m"))
        assertEquals("Radius must be under 30 nm", RadiusLimit.violation(30.0, "nm"))
        assertNull(RadiusLimit.violation(29.9, "nm"))
    }
}
