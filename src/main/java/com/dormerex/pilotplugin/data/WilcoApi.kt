package com.dormerex.pilotplugin.data

import com.dormerex.pilotplugin.domain.CheckRequest
import com.dormerex.pilotplugin.domain.CheckResult

import kotlinx.serialization.json.JsonObject

/**
 * Every call suspends and wraps its result in CallOutcome, so call it from a coroutine.
 */
interface WilcoApi {
    suspend fun check(req: CheckRequest): CallOutcome<CheckResult>

    /** The signed-in user's flight plans. */
    suspend fun myPlans(): CallOutcome<List<JsonObject>>

    /** One plan, read back. */
    suspend fun planDetail(id: String): CallOutcome<JsonObject>

    /** Create a plan from [body]. Returns its id. */
    suspend fun quickFly(body: JsonObject): CallOutcome<String>
}
