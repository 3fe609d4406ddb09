/*
 * Talks to the backend over HTTP with OkHttp and turns JSON responses into CallOutcome values.
 * Authenticated requests go through get or post into call, which adds the bearer token when there
 * is one, runs on the IO dispatcher and maps IOException to Offline, while ApiResult.parse
 * classifies the status and body. Each public method handles Ok, Offline and Fail itself; a Fail
 * flagged as session-expired runs onSessionExpired before returning SessionExpired. login skips
 * this path because it has no token yet, and reads the raw body itself.
 */
package com.dormerex.pilotplugin.data

import com.dormerex.pilotplugin.core.ApiResult
import com.dormerex.pilotplugin.domain.CheckRequest
import com.dormerex.pilotplugin.domain.CheckResult
import com.dormerex.pilotplugin.domain.text
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fail code meaning the user has no organization; drones() then reads the personal drone list.
 */
private const val CODE_NO_ORGANIZATION = 103

/**
 * token is read on every request, so a sign-in or sign-out takes effect without a new instance;
 * onSessionExpired runs each time a Fail is flagged as expired.
 */
class PluginApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val token: () -> String?,
    private val onSessionExpired: () -> Unit,
) : WilcoApi {

    /**
     * A non-object body, including null data, becomes Failed rather than an empty result.
     */
    override suspend fun check(req: CheckRequest): CallOutcome<CheckResult> = map(post(req.path, req.body)) {
        (it as? JsonObject)?.let { obj -> CallOutcome.Ok(CheckResult.parse(obj)) } ?: CallOutcome.Failed("Empty airspace check")
    }

    override suspend fun quickFly(body: JsonObject): CallOutcome<String> = map(post("/api/1/missionFly/quickFly", body)) {
        // The new plan id is the _id string of the returned object; a missing, null or empty id
        // counts as failure.
        val id = ((it as? JsonObject)?.get("_id") as? JsonPrimitive)?.contentOrNull
        if (id.isNullOrEmpty()) CallOutcome.Failed("Mission was not created") else CallOutcome.Ok(id)
    }

    /**
     * Two requests: the profile decides which plan list to read, so a profile failure ends the
     * call before any list is fetched.
     */
    override suspend fun myPlans(): CallOutcome<List<JsonObject>> {
        val profile = get("/api/3/users/getprofile")
        val org = when (profile) {
            is ApiResult.Ok -> (profile.data as? JsonObject)?.text("org_id")
            ApiResult.Offline -> return CallOutcome.Offline
            is ApiResult.Fail -> return if (profile.isSessionExpired()) expired() else CallOutcome.Failed(profile.message)
        }
        // A missing or blank org_id means a personal user and reads personal surveys; otherwise
        // the org list filtered to mine is used; both ask for 50 per page.
        val url = if (org.isNullOrBlank()) "/api/3/surveys/page?per_page=50"
        else "/api/1/org_surveys/page?view=mine&per_page=50"
        return when (val res = get(url)) {
            is ApiResult.Ok -> {
                // A missing or non-array items field gives an empty list, and non-object entries
                // are dropped.
                val items = ((res.data as? JsonObject)?.get("items") as? JsonArray).orEmpty()
                CallOutcome.Ok(items.filterIsInstance<JsonObject>())
            }
            ApiResult.Offline -> CallOutcome.Offline
            is ApiResult.Fail -> if (res.isSessionExpired()) expired() else CallOutcome.Failed(res.message)
        }
    }

    override suspend fun planDetail(id: String): CallOutcome<JsonObject> {
        val res = get("/api/3/surveys/missionDetail/$id")
        return when (res) {
            is ApiResult.Ok -> {
                val obj = res.data as? JsonObject
                // A del_flag of true marks a deleted plan; like a non-object body it maps to Gone
                // rather than Failed.
                val deleted = (obj?.get("del_flag") as? JsonPrimitive)?.booleanOrNull == true
                if (obj == null || deleted) CallOutcome.Gone else CallOutcome.Ok(obj)
            }
            ApiResult.Offline -> CallOutcome.Offline
            is ApiResult.Fail -> if (res.isSessionExpired()) expired() else CallOutcome.Failed(res.message)
        }
    }

    /** Signs in without a bearer token, so it bypasses [call]. */
    suspend fun login(email: String, password: String): CallOutcome<Session> = withContext(Dispatchers.IO) {
        // The email is trimmed and lowercased before sending, and the Session keeps this form.
        val addr = email.trim().lowercase()
        val body = buildJsonObject { put("email", addr); put("password", password) }
        val req = Request.Builder().url("$baseUrl/api/1/auth/mobilelogon/")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Any IOException, including one while reading the body, maps to Offline; the HTTP status
        // is never checked, only the body.
        val text = try {
            client.newCall(req).execute().use { it.body?.string().orEmpty() }
        } catch (e: IOException) {
            return@withContext CallOutcome.Offline
        }
        // Unparseable or non-object JSON gets the same message as a missing token or user id.
        val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: return@withContext CallOutcome.Failed("Unexpected sign-in response")
        // Success needs logon to be the boolean true; a string error field, when present, is
        // passed to the caller.
        val logon = (obj["logon"] as? JsonPrimitive)?.booleanOrNull == true
        if (!logon) {
            val err = (obj["error"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            return@withContext CallOutcome.Failed(err ?: "Sign-in failed")
        }
        val tok = (obj["access_token"] as? JsonPrimitive)?.contentOrNull
        // The user field is a JSON string that holds an encoded object, so it is parsed a second
        // time to read _id.
        val userJson = (obj["user"] as? JsonPrimitive)?.contentOrNull
        val userId = userJson?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
            ?.text("_id")
        if (tok == null || userId == null) CallOutcome.Failed("Unexpected sign-in response")
        else CallOutcome.Ok(Session(tok, userId, addr))
    }

    /**
     * Department is checked before the pilot flag: node_ids empty with pilot true gives
     * NO_DEPARTMENT. Any failure other than session expiry yields ALLOW, so only a readable
     * profile can deny access.
     */
    suspend fun access(userId: String): CallOutcome<Access> {
        val res = get("/api/1/org_users/detail/$userId")
        return when (res) {
            is ApiResult.Ok -> {
                val obj = res.data as? JsonObject
                val hasDept = (obj?.get("node_ids") as? JsonArray)?.isNotEmpty() == true
                val isPilot = (obj?.get("pilot") as? JsonPrimitive)?.booleanOrNull == true
                CallOutcome.Ok(
                    when {
                        !hasDept -> Access.NO_DEPARTMENT
                        !isPilot -> Access.NOT_PILOT
                        else -> Access.ALLOW
                    }
                )
            }
            is ApiResult.Fail -> if (res.isSessionExpired()) expired() else CallOutcome.Ok(Access.ALLOW)
            ApiResult.Offline -> CallOutcome.Offline
        }
    }

    suspend fun drones(userId: String): CallOutcome<List<Drone>> {
        val user = get("/api/1/org_users/detail/$userId")
        if (user is ApiResult.Offline) return CallOutcome.Offline
        if (user is ApiResult.Fail && user.isSessionExpired()) return expired()
        // Every answer except the no-organization code counts as an org user: Ok or a Fail with
        // code 500 picks available-drones, while a Fail with code 103 picks the personal list.
        val orgUser = user is ApiResult.Ok || (user is ApiResult.Fail && user.code != CODE_NO_ORGANIZATION)
        val url = if (orgUser) "/api/1/org_drone_links/available-drones" else "/api/1/user_drones/list"
        return when (val res = get(url)) {
            is ApiResult.Ok -> {
                // The drone list must be a top-level array; anything else yields an empty list.
                val items = (res.data as? JsonArray).orEmpty()
                val list = items.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    val id = o.text("_id") ?: return@mapNotNull null
                    // The label falls back from nickname to model to serialno, then to the id,
                    // skipping blank values; with a blank nickname and a model set, the model is
                    // used.
                    val name = listOf("nickname", "model", "serialno")
                        .firstNotNullOfOrNull { k -> o.text(k)?.takeIf { s -> s.isNotBlank() } } ?: id
                    // Detail joins the non-blank model and serial with a middle dot, and is empty
                    // when both are missing.
                    val detail = listOfNotNull(o.text("model")?.takeIf { it.isNotBlank() },
                        o.text("serialno")?.takeIf { it.isNotBlank() }).joinToString(" · ")
                    Drone(id, name, detail)
                }
                CallOutcome.Ok(list)
            }
            ApiResult.Offline -> CallOutcome.Offline
            is ApiResult.Fail -> if (res.isSessionExpired()) expired() else CallOutcome.Failed(res.message)
        }
    }

    /**
     * The path is appended as is, so each one must begin with a slash, as every caller's does.
     */
    private suspend fun get(path: String): ApiResult =
        call(Request.Builder().url(baseUrl + path).get())

    private suspend fun post(path: String, body: JsonObject): ApiResult =
        call(Request.Builder().url(baseUrl + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())))

    private suspend fun call(builder: Request.Builder): ApiResult = withContext(Dispatchers.IO) {
        // With a null token no header is sent and the request goes out unauthenticated.
        token()?.let { builder.header("Authorization", "Bearer $it") }
        try {
            // use closes the response after the body has been read fully into a string.
            client.newCall(builder.build()).execute().use { resp ->
                ApiResult.parse(resp.code, resp.body?.string().orEmpty())
            }
        } catch (e: IOException) {
            ApiResult.Offline
        }
    }

    /** Maps an [ApiResult], expiring the session when the server reports it. */
    private fun <T> map(result: ApiResult, onOk: (JsonElement?) -> CallOutcome<T>): CallOutcome<T> = when (result) {
        is ApiResult.Ok -> onOk(result.data)
        ApiResult.Offline -> CallOutcome.Offline
        is ApiResult.Fail -> if (result.isSessionExpired()) expired() else CallOutcome.Failed(result.message)
    }

    /**
     * Notifies the owner first, then returns SessionExpired typed with Nothing so it fits any
     * CallOutcome<T>.
     */
    private fun expired(): CallOutcome<Nothing> {
        onSessionExpired()
        return CallOutcome.SessionExpired
    }
}
