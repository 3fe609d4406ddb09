package com.dormerex.pilotplugin.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses the backend's standard response envelope:
 *   { "code": 200, "message": "...", "data": {...} }
 * The business code inside the body is authoritative; an HTTP 200 whose
 * body carries another code still counts as a failure.
 */
sealed class ApiResult {
    data class Ok(val data: JsonElement?) : ApiResult()
    data class Fail(val code: Int, val message: String) : ApiResult() {
        /** 401 and 405 both mean the session has expired. */
        fun isSessionExpired(): Boolean = code == 401 || code == 405
    }
    object Offline : ApiResult()

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun parse(httpCode: Int, body: String): ApiResult {
            val root = try {
                // A malformed body throws, and valid JSON that is not an object, such as an array,
                // casts to null. Both become Fail carrying the HTTP status.
                json.parseToJsonElement(body) as? JsonObject
            } catch (e: Exception) {
                null
            }
            if (root == null) {
                return Fail(httpCode, "Unexpected server response (HTTP $httpCode)")
            }
            // A missing or non-integer "code" falls back to the HTTP status, so {"data":1} with
            // HTTP 200 is Ok.
            val businessCode = root["code"]?.jsonPrimitive?.intOrNull ?: httpCode
            return if (businessCode == 200) {
                // data is null when the body has no "data" key.
                Ok(root["data"])
            } else {
                Fail(businessCode, root["message"]?.jsonPrimitive?.contentOrNull ?: "Request failed ($businessCode)")
            }
        }
    }
}
