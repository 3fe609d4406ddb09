package com.dormerex.pilotplugin.domain

import java.time.Duration
import java.time.Instant

/** State of a check. Immutable: each transition returns a new state. */
data class CheckState(
    val requestId: Int = 0,
    val phase: CheckPhase = CheckPhase.NOT_CHECKED,
    val request: CheckRequest? = null,
    val result: CheckResult? = null,
    val checkedAt: Instant? = null,
    val error: String? = null,
) {
    /** Begins a new request, invalidating any in flight. */
    fun started(req: CheckRequest) =
        CheckState(
            requestId = requestId + 1,
            phase = CheckPhase.CHECKING,
            request = req,
        )

    /** A result arrived. Ignored unless it's a response to the live request. */
    fun completed(id: Int, res: CheckResult, at: Instant): CheckState =
        if (id != requestId) this
        else copy(phase = CheckPhase.DONE, result = res, checkedAt = at, error = null)

    /** The request failed. Ignored unless it's the live one. */
    fun failed(id: Int, message: String): CheckState =
        if (id != requestId) this else copy(phase = CheckPhase.ERROR, result = null, error = message)

    /** Leaves state untouched; a later `started(...)` resets it. */
    fun cancelled(id: Int): CheckState = this

    /** At least 30 minutes old. */
    fun isStale(now: Instant): Boolean {
        // A state that was never checked is never stale.
        val at = checkedAt ?: return false
        // The bound is inclusive, so exactly 30 minutes counts as stale. If checkedAt is later
        // than now, the duration is negative and the state is not stale.
        return Duration.between(at, now) >= Duration.ofMinutes(30)
    }
}
