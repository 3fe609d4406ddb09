package com.dormerex.pilotplugin.domain

/**
 * Pure geometry for editing a polygon: seed a polygon from a circle,
 * move/insert/delete a vertex, centroid, containment for hit-testing, and a
 * self-intersection check.
 *
 * All functions assume/produce CLOSED rings (first == last).
 */
object PolygonEdit {

    /**
     * A regular ring of 8 vertices approximating a circle. Closed.
     */
    fun seedFromCircle(centre: LonLat, radiusM: Double): List<LonLat> =
      ringAround(centre, radiusM, 8)

    /** Reposition vertex [index] of a closed ring. */
    fun moveVertex(ring: List<LonLat>, index: Int, to: LonLat): List<LonLat> {
        // The index counts corners of the open ring. Moving corner 0 also moves the closing
        // vertex, because reclose copies it.
        val o = open(ring).toMutableList()
        o[index] = to
        return reclose(o)
    }

    /** Delete vertex [index] — refused (no-op) below a 3-corner triangle. */
    fun deleteVertex(ring: List<LonLat>, index: Int): List<LonLat> {
        val o = open(ring)
        // At 3 corners, the input ring is returned unchanged.
        if (o.size <= 3) return ring
        return o.toMutableList().apply { removeAt(index) }.let(::reclose)
    }

    /** Insert a new vertex at the midpoint of the edge starting at [index]. */
    fun insertMidpoint(ring: List<LonLat>, index: Int): List<LonLat> {
        val o = open(ring)
        val a = o[index]
        // The index wraps, so the last corner's edge runs back to corner 0. With 4 corners and
        // index 3, the midpoint of corners 3 and 0 is appended at position 4.
        val b = o[(index + 1) % o.size]
        val m = LonLat((a.lon + b.lon) / 2, (a.lat + b.lat) / 2)
        return o.toMutableList().apply { add(index + 1, m) }.let(::reclose)
    }

    /**
     * Why this ring is invalid for a polygon, or null if it's valid: it
     * must have ≥3 corners and no two non-adjacent edges may cross
     * (adjacent edges legitimately share a vertex, so they're skipped).
     */
    fun invalidReason(ring: List<LonLat>): String? {
        // This check runs before open, because open leaves an unclosed ring as it is.
        if (ring.size < 2 || ring.first() != ring.last()) return "Ring is not closed"
        val o = open(ring)
        if (o.size < 3) return "Needs at least 3 corners"
        val n = o.size
        for (i in 0 until n) for (j in i + 1 until n) {
            // Edge n-1 ends at corner 0, so it shares a vertex with edge 0.
            if (j == i + 1 || (i == 0 && j == n - 1)) continue // adjacent — skip
            if (cross(o[i], o[(i + 1) % n], o[j], o[(j + 1) % n])) return "Edges cross each other"
        }
        return null
    }

    /** Vertex centroid (lon/lat average) over the open ring. */
    fun centroid(ring: List<LonLat>): LonLat {
        val o = open(ring)
        // An empty ring divides 0.0 by zero and gives NaN.
        return LonLat(o.sumOf { it.lon } / o.size, o.sumOf { it.lat } / o.size)
    }

    /** Ray-casting point-in-polygon (treats lon/lat as planar). */
    fun contains(ring: List<LonLat>, p: LonLat): Boolean {
        val o = open(ring)
        var inside = false
        var j = o.size - 1
        for (i in o.indices) {
            val a = o[i]
            val b = o[j]
            // The half-open test skips horizontal edges, so the division below never has equal
            // lats.
            if ((a.lat > p.lat) != (b.lat > p.lat)) {
                val x = (b.lon - a.lon) * (p.lat - a.lat) / (b.lat - a.lat) + a.lon
                if (p.lon < x) inside = !inside
            }
            j = i
        }
        return inside
    }

    // --- helpers ----------------------------------------------------------

    /** Drop the duplicate closing vertex. */
    private fun open(ring: List<LonLat>): List<LonLat> =
      if (ring.size > 1 && ring.first() == ring.last()) ring.dropLast(1) else ring

    /**
     * An empty list throws on first().
     */
    private fun reclose(corners: List<LonLat>): List<LonLat> = corners + corners.first()

    /**
     * The result is positive when c is left of a→b, negative when right, and zero when collinear.
     */
    private fun orient(a: LonLat, b: LonLat, c: LonLat): Double =
      (b.lon - a.lon) * (c.lat - a.lat) - (b.lat - a.lat) * (c.lon - a.lon)

    private fun cross(p1: LonLat, p2: LonLat, q1: LonLat, q2: LonLat): Boolean {
        val d1 = orient(q1, q2, p1)
        val d2 = orient(q1, q2, p2)
        val d3 = orient(p1, p2, q1)
        val d4 = orient(p1, p2, q2)
        // Because every orientation must be nonzero, touching at an endpoint or overlapping
        // collinearly is not a crossing.
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0)) &&
          d1 != 0.0 && d2 != 0.0 && d3 != 0.0 && d4 != 0.0
    }
}
