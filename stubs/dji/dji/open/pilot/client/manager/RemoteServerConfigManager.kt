// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.client.manager

import dji.open.pilot.base.manager.RemoteLanguage
import dji.open.pilot.client.manager.callback.IRemoteLanguageChangeListener

/** DJI Pilot's settings that the plug-in follows: here, the language Pilot shows. */
class RemoteServerConfigManager private constructor() {
    private val observers = LinkedHashMap<Int, IRemoteLanguageChangeListener>()
    private var nextId = 0

    /** Null until Pilot has told its language. */
    var currentLanguage: RemoteLanguage? = null
        private set

    @Synchronized
    fun addLanguageObserver(listener: IRemoteLanguageChangeListener): Int {
        observers[++nextId] = listener
        return nextId
    }

    @Synchronized
    fun removeLanguageObserver(id: Int) {
        observers.remove(id)
    }

    /** Pilot's user picks another language: every observer hears it, in the order they came. */
    fun changeLanguage(language: RemoteLanguage) {
        currentLanguage = language
        synchronized(this) { observers.values.toList() }.forEach { it.onLanguageChanged(language) }
    }

    companion object {
        private val instance = RemoteServerConfigManager()
        @JvmStatic fun getInstance() = instance
    }
}
