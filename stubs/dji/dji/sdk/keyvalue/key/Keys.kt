// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.product.ProductType

/** A kind of value the aircraft reports. */
class DJIKeyInfo<T>(val name: String)

/** One value of the aircraft, at one component: the aircraft sets it and listeners hear each change. */
data class DJIKey<T>(val info: DJIKeyInfo<T>, val index: ComponentIndexType) {
    @Suppress("UNCHECKED_CAST")
    val value: T? get() = synchronized(values) { values[this] as T? }

    fun addListener(listener: (T?) -> Unit) {
        synchronized(values) { @Suppress("UNCHECKED_CAST") listeners.getOrPut(this) { mutableListOf() }.add { listener(it as T?) } }
    }

    /** The aircraft reports [value]. */
    fun setValue(value: T?) {
        val heard = synchronized(values) {
            values[this] = value
            listeners[this].orEmpty().toList()
        }
        heard.forEach { it(value) }
    }

    private companion object {
        val values = HashMap<DJIKey<*>, Any?>()
        val listeners = HashMap<DJIKey<*>, MutableList<(Any?) -> Unit>>()
    }
}

object ProductKey {
    @JvmField val KeyProductType = DJIKeyInfo<ProductType>("ProductType")
}

object CameraKey {
    @JvmField val KeyCameraType = DJIKeyInfo<CameraType>("CameraType")
}
