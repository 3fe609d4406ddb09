// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.client.manager.callback

import dji.open.pilot.base.manager.RemoteLanguage

fun interface IRemoteLanguageChangeListener {
    fun onLanguageChanged(language: RemoteLanguage)
}
