package com.dormerex.pilotplugin.domain

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// ── Tolerant extraction helpers: a field may be missing, null or of an unexpected type ──

fun JsonObject.number(key: String): Double? =
    (this[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.intOrNull?.toDouble() ?: it.content.toDoubleOrNull() }

/** A string field, or a Mongo extended-JSON ObjectId's `$oid`; non-string primitives ⇒ null. */
fun JsonObject.text(key: String): String? {
    val el = this[key] ?: return null
    // An object-valued field is read only as an ObjectId. An object without a primitive $oid
    // yields null.
    if (el is JsonObject) return (el["\$oid"] as? JsonPrimitive)?.content
    val p = el as? JsonPrimitive ?: return null
    return if (p.isString) p.content else null
}

/**
 * A missing or non-boolean field reads as false, never null.
 */
internal fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

internal fun JsonObject.objects(key: String): List<JsonObject> =
    ((this[key] as? JsonArray) ?: emptyList<JsonElement>()).filterIsInstance<JsonObject>()

/** A Mongo extended-JSON `{"$date":{"$numberLong":"…"}}` / bare-ms / ISO field as an Instant. */
fun JsonObject.instant(key: String): Instant? {
    // Only an object wrapping $date is read. A bare number or string at the key itself yields
    // null.
    val el = (this[key] as? JsonObject)?.get("\$date") ?: return null
    if (el is JsonObject) return (el["\$numberLong"] as? JsonPrimitive)?.content?.toLongOrNull()?.let { Instant.ofEpochMilli(it) }
    // The $date value may be epoch milliseconds or ISO-8601 text. Text that parses as neither
    // gives null.
    val p = el.jsonPrimitive
    p.longOrNull?.let { return Instant.ofEpochMilli(it) }
    return runCatching { Instant.parse(p.content) }.getOrNull()
}
