/*
 * Holds the plan listing state as one immutable value: upcoming and earlier-today rows, offline
 * and loading flags, verdicts by key, a linked plan and a message.
 */
package com.dormerex.pilotplugin.ui

import com.dormerex.pilotplugin.domain.Verdict

data class PlanListState(
    val upcoming: List<PlanRow> = emptyList(),
    val earlierToday: List<PlanRow> = emptyList(),
    val offline: Boolean = false,
    val loading: Boolean = false,
    val verdicts: Map<String, Verdict> = emptyMap(),
    val linked: LinkedPlan? = null,
    val message: String? = null,
) {
    /**
     * True only when both lists are empty and the state is neither offline nor loading.
     */
    val isEmpty: Boolean get() = upcoming.isEmpty() && earlierToday.isEmpty() && !offline && !loading
}
