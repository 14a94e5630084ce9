/*
 * Reverses JsonOut.sqlValue for one element: strings, booleans and numbers come back as Kotlin
 * values, and a b64 object becomes a byte array.
 */
package codes.tashif.paisa.data.sql

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlin.io.encoding.Base64

/** Decode one JSON scalar (or the `{"b64":..}` byte wrapper) back to a SQL value. */
internal fun JsonElement.toScalar(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        // Quoted strings stay text even when they look like numbers.
        isString -> content
        // Unquoted primitives are checked as booleans first and then parsed as Long before Double,
        // so 3 becomes 3L and 3.5 becomes 3.5. A value that parses as neither gives null.
        booleanOrNull != null -> booleanOrNull
        else -> content.toLongOrNull() ?: content.toDoubleOrNull()
    }
    is JsonObject -> (this["b64"] as? JsonPrimitive)?.content?.let { Base64.decode(it) }
    is JsonArray -> null
}
