// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.base.manager

import java.util.Locale

/** The language DJI Pilot shows, by tag and locale. */
class RemoteLanguage(val tag: String, val locale: Locale) {
    override fun toString() = tag
}
