// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.client.manager.ui

import dji.open.pilot.base.ui.NavigateAction
import dji.v5.common.callback.CommonCallbacks

/** Brings a page of DJI Pilot, or of the plug-in, to the front. */
class NavigateManager private constructor() {
    /** The page Pilot was last asked to show. */
    @Volatile var lastAction: NavigateAction? = null
        private set

    fun navigateToPage(action: NavigateAction, callback: CommonCallbacks.CompletionCallback) {
        lastAction = action
        callback.onSuccess()
    }

    companion object {
        private val instance = NavigateManager()
        @JvmStatic fun getInstance() = instance
    }
}
