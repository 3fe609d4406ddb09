// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.et

import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.value.common.ComponentIndexType

fun <T> DJIKeyInfo<T>.create(index: ComponentIndexType = ComponentIndexType.LEFT_OR_MAIN): DJIKey<T> = DJIKey(this, index)

/** [onChange] hears the value now, when the aircraft has reported one, and at each change. */
fun <T> DJIKey<T>.listen(holder: Any, onChange: (T?) -> Unit) {
    addListener(onChange)
    value?.let(onChange)
}
