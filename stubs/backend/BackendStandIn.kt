// Stand-in for the RPAS WILCO backend (BuildConfig.API_URL), which can't be reached from here. It
// answers every call PluginApi makes, from the accounts, drones, missions and airspace features
// of a JSON data file loaded into memory (backend-data.json beside this file); what the app files
// is kept there too. Runs in-process on 127.0.0.1 (tests, the start), or on its own:
//   BackendStandInKt <port> <data file>
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class BackendStandIn(dataJson: String) {
    constructor(dataFile: File) : this(dataFile.readText())

    private val data = Json.parseToJsonElement(dataJson).jsonObject
    private val loadedAt = Instant.now()
    private val accounts = data.list("accounts")
    private val drones = data.list("drones")
    private val features = data["features"]?.jsonObject ?: JsonObject(emptyMap())
    /** Missions by id, with their dates as instants in `start` / `end`. */
    private val missions = ConcurrentHashMap<String, MutableMap<String, JsonElement>>()
    private val tokens = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    init {
        data.list("missions").forEach { m ->
            missions[m.str("_id")!!] = m.toMutableMap().apply {
                put("start", JsonPrimitive(time(m.str("start")!!).toEpochMilli()))
                put("end", JsonPrimitive(time(m.str("end")!!).toEpochMilli()))
            }
        }
    }

    /** Serves on 127.0.0.1:[port] (0: a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() = server?.stop(0)

    /** The mission as the backend serves it, or null. */
    fun mission(id: String): JsonObject? = missions[id]?.let(::served)

    /** Someone deletes the mission on the backend. */
    fun delete(id: String) {
        missions[id]?.put("del_flag", JsonPrimitive(true))
    }

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            route(ex)
        } catch (e: Exception) {
            400 to fail(400, "Bad request: ${e.message}")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, JsonObject> {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        if (method == "POST" && path == "/api/1/auth/mobilelogon/") return 200 to logon(Json.parseToJsonElement(body).jsonObject)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = token?.let { tokens[it] }?.let(::account) ?: return 401 to fail(401, "Not signed in")
        val perPage = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("per_page=") }
            ?.substringAfter('=')?.toIntOrNull() ?: 20
        fun get(p: String) = method == "GET" && path == p
        fun post(p: String) = method == "POST" && path == p
        return when {
            get("/api/3/users/getprofile") -> 200 to ok(buildJsonObject {
                put("_id", me.str("_id")); put("email", me.str("email"))
                me.str("org_id")?.let { put("org_id", it) }
            })
            method == "GET" && path.startsWith("/api/1/org_users/detail/") -> orgUser(path.substringAfterLast('/'))
            get("/api/3/surveys/page") || get("/api/1/org_surveys/page") -> 200 to ok(buildJsonObject {
                put("items", JsonArray(missions.values.filter { it.str("pilot_id") == me.str("_id") && !it.deleted() }
                    .sortedBy { it["start"]!!.jsonPrimitive.content.toLong() }.take(perPage).map(::served)))
            })
            method == "GET" && path.startsWith("/api/3/surveys/missionDetail/") ->
                missions[path.substringAfterLast('/')]?.let { 200 to ok(served(it)) } ?: (404 to fail(404, "No such mission"))
            get("/api/1/org_drone_links/available-drones") -> 200 to ok(dronesOf(me.str("org_id")))
            get("/api/1/user_drones/list") -> 200 to ok(dronesOf(me.str("_id")))
            post("/api/3/surveys/areaCalculation") || post("/api/3/surveys/areaCalculationCoords") ->
                200 to ok(evaluate(Json.parseToJsonElement(body).jsonObject))
            post("/api/1/missionFly/quickFly") -> 200 to ok(quickFly(me, Json.parseToJsonElement(body).jsonObject))
            else -> 404 to fail(404, "No route for $method $path")
        }
    }

    // ---- accounts ----

    private fun account(id: String) = accounts.firstOrNull { it.str("_id") == id }

    private fun logon(body: JsonObject): JsonObject {
        val email = body.str("email")?.trim()?.lowercase()
        val acc = accounts.firstOrNull { it.str("email")?.lowercase() == email }
        if (acc == null || acc.str("password") != body.str("password")) {
            return buildJsonObject { put("logon", false); put("error", "Wrong email or password") }
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = acc.str("_id")!!
        val user = buildJsonObject { put("_id", acc.str("_id")); put("email", acc.str("email")) }
        return buildJsonObject { put("logon", true); put("access_token", token); put("user", user.toString()) }
    }

    /** An organisation member's department nodes and pilot flag; code 103 for a personal account. */
    private fun orgUser(id: String): Pair<Int, JsonObject> {
        val acc = account(id) ?: return 404 to fail(404, "No such user")
        if (acc.str("org_id") == null) return 200 to fail(103, "Not in an organization")
        return 200 to ok(buildJsonObject {
            put("node_ids", acc["node_ids"] ?: JsonArray(emptyList()))
            put("pilot", acc["pilot"]?.jsonPrimitive?.booleanOrNull == true)
        })
    }

    private fun dronesOf(owner: String?) = JsonArray(drones.filter { owner != null && it.str("owner") == owner }
        .map { JsonObject(it - "owner") })

    // ---- missions ----

    private fun served(m: Map<String, JsonElement>) = JsonObject(m + mapOf(
        "start" to date(m["start"]!!), "end" to date(m["end"]!!), "del_flag" to JsonPrimitive(m.deleted()),
    ))

    private fun date(ms: JsonElement) = buildJsonObject { putJsonObject("\$date") { put("\$numberLong", ms.jsonPrimitive.content) } }

    private fun Map<String, JsonElement>.deleted() = this["del_flag"]?.jsonPrimitive?.booleanOrNull == true

    /** A Quick Fly body becomes a new mission of the caller. */
    private fun quickFly(me: JsonObject, b: JsonObject): JsonObject {
        val id = "m-" + UUID.randomUUID().toString().take(8)
        val keep = listOf("title", "polygon_type", "latitude", "longitude", "operationradius", "radiusunit",
            "polygon_coords", "operationaltitude", "flight_mission_type", "drone_id")
        missions[id] = keep.mapNotNull { k -> b[k]?.let { k to it } }.toMap().toMutableMap().apply {
            put("_id", JsonPrimitive(id))
            put("pilot_id", JsonPrimitive(me.str("_id")))
            put("start", JsonPrimitive(Instant.parse(b.str("start")!!).toEpochMilli()))
            put("end", JsonPrimitive(Instant.parse(b.str("end")!!).toEpochMilli()))
        }
        return buildJsonObject { put("_id", id) }
    }

    // ---- airspace ----

    /** Evaluates a circle, polygon (polygon_type 1) or path (2) in its flight window against the features. */
    private fun evaluate(b: JsonObject): JsonObject {
        val type = b["polygon_type"]!!.jsonPrimitive.content.toInt()
        val area = if (type == 0) {
            val unit = if (b.str("radiusunit") == "nm") 1852.0 else 1.0
            Shape(circle(b.num("longitude"), b.num("latitude"), b.num("operationradius") * unit), closed = true)
        } else {
            Shape(points(b["coords"]!!), closed = type == 1)
        }
        val from = b.num("mission_start_ms").toLong()
        val to = b.num("mission_end_ms").toLong()
        val hit = { kind: String -> features.list(kind).filter { area.meets(Shape(points(it["area"]!!), true)) } }
        val restricted = hit("restricted")
        val controlled = hit("controlled")
        val aerodromes = hit("aerodromes")
        val notams = hit("notams").filter { time(it.str("start")!!).toEpochMilli() < to && time(it.str("end")!!).toEpochMilli() > from }
        val status = when {
            restricted.isNotEmpty() -> 2
            controlled.isNotEmpty() || aerodromes.isNotEmpty() || notams.isNotEmpty() -> 1
            else -> 0
        }
        return buildJsonObject {
            put("fly_status", status)
            put("controlled", controlled.isNotEmpty())
            put("air_status", controlled.firstOrNull()?.let { "Class ${it.str("class")} controlled airspace" } ?: "Class G uncontrolled airspace")
            putJsonArray("notes") {
                fun note(title: String, text: String?) = add(buildJsonObject { put("title", title); put("note", text) })
                restricted.forEach { note("Restricted zone", it.str("name")) }
                controlled.forEach { note("Controlled airspace", "${it.str("name")} (Class ${it.str("class")})") }
                aerodromes.forEach { note("Near an aerodrome", it.str("name")) }
                notams.forEach { note("NOTAM in the flight window", it.str("location")) }
            }
            put("airspaces", JsonArray(controlled.map {
                buildJsonObject {
                    put("NAME", it.str("name")); put("CLASS", it.str("class")); put("FLOOR", it.str("floor"))
                    put("CEILING", it.str("ceiling")); put("CONTROLLING_AGENCY", it.str("agency"))
                }
            }))
            put("aerodromes", JsonArray(aerodromes.map {
                buildJsonObject { put("NAME", it.str("name")); put("ICAO", it.str("icao")); put("LATITUDE", it.num("lat")); put("LONGITUDE", it.num("lon")) }
            }))
            put("intersecting_notams", JsonArray(notams.map {
                buildJsonObject {
                    putJsonObject("properties") {
                        put("location", it.str("location")); put("raw", it.str("raw"))
                        put("start_validity", time(it.str("start")!!).toString()); put("end_validity", time(it.str("end")!!).toString())
                        put("lower_fl", it["lower_fl"] ?: JsonNull); put("upper_fl", it["upper_fl"] ?: JsonNull)
                    }
                }
            }))
            put("nav_canada_authorization_required", controlled.any { it["nav_canada"]?.jsonPrimitive?.boolean == true })
        }
    }

    /** Points in lon/lat degrees; a closed shape is an area, an open one a path. */
    private class Shape(val pts: List<DoubleArray>, val closed: Boolean) {
        val edges = (0 until if (closed) pts.size else pts.size - 1).map { pts[it] to pts[(it + 1) % pts.size] }

        fun contains(p: DoubleArray): Boolean {
            if (!closed) return false
            var inside = false
            for ((a, b) in edges) {
                if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) inside = !inside
            }
            return inside
        }

        /** Touches or overlaps [area]. */
        fun meets(area: Shape) = pts.any(area::contains) || area.pts.any(::contains) ||
            edges.any { (a, b) -> area.edges.any { (c, d) -> cross(a, b, c, d) } }

        private fun side(a: DoubleArray, b: DoubleArray, c: DoubleArray) =
            Math.signum((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]))

        private fun cross(a: DoubleArray, b: DoubleArray, c: DoubleArray, d: DoubleArray) =
            side(a, b, c) * side(a, b, d) <= 0 && side(c, d, a) * side(c, d, b) <= 0
    }

    private fun circle(lon: Double, lat: Double, radiusM: Double) = (0 until 32).map {
        val t = it * Math.PI / 16
        doubleArrayOf(lon + Math.cos(t) * radiusM / (111_320.0 * Math.cos(Math.toRadians(lat))), lat + Math.sin(t) * radiusM / 110_574.0)
    }

    private fun points(coords: JsonElement) = coords.jsonArray.map { p -> p.jsonArray.let { doubleArrayOf(it[0].jsonPrimitive.double, it[1].jsonPrimitive.double) } }

    /** An ISO instant, or a time relative to when the data was loaded: "+90m", "-3h", "+1d". */
    private fun time(text: String): Instant {
        val rel = Regex("([+-]\\d+)([mhd])").matchEntire(text) ?: return Instant.parse(text)
        val n = rel.groupValues[1].toLong()
        return loadedAt.plus(when (rel.groupValues[2]) { "m" -> Duration.ofMinutes(n); "h" -> Duration.ofHours(n); else -> Duration.ofDays(n) })
    }

    private fun ok(data: JsonElement) = buildJsonObject { put("code", 200); put("message", "OK"); put("data", data) }

    private fun fail(code: Int, message: String) = buildJsonObject { put("code", code); put("message", message) }
}

private fun JsonObject.list(key: String) = (this[key] as? JsonArray).orEmpty().map { it.jsonObject }
private fun Map<String, JsonElement>.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.num(key: String) = this[key]!!.jsonPrimitive.let { it.doubleOrNull ?: it.content.toDouble() }

fun main(args: Array<String>) {
    val url = BackendStandIn(File(args[1])).start(args[0].toInt())
    println("RPAS WILCO backend stand-in on $url")
}
