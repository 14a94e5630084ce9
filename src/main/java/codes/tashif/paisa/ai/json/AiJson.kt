/*
 * Converts between arbitrary Kotlin values, the normalized value set that JSONObject and JSONArray
 * store, and the kotlinx.serialization JsonElement tree. Incoming values pass through wrap, and on
 * put also through checked, before they are stored. The as* coercers back every opt/get accessor,
 * returning null when no conversion applies. toElement and fromElement translate stored values for
 * output and parsed trees for input, and mismatch builds the shared type-error exception.
 */
package codes.tashif.paisa.ai.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ---- Shared helpers ------------------------------------------------------

internal fun mismatch(name: Any, type: String): JSONException =
    JSONException("Value at $name is not a $type")

/**
 * Normalize an arbitrary value into the kernel representation
 * (String/Boolean/Number/JSONObject/JSONArray/JsonNullValue).
 */
internal fun wrap(value: Any?): Any = when (value) {
    // Null becomes the NULL sentinel, so stored values are never Kotlin null and a null lookup
    // result can only mean absence.
    null -> JSONObject.NULL
    is JSONObject, is JSONArray, is String, is Boolean, is Number, JsonNullValue -> value
    is Char -> value.toString()
    is Collection<*> -> JSONArray(value)
    is Array<*> -> JSONArray(value.toList())
    is Map<*, *> -> JSONObject(value)
    else -> value.toString()
}

/** Rejects non-finite Double and Float values. */
internal fun checked(value: Any): Any {
    if (value is Double && !value.isFinite()) throw JSONException("Forbidden numeric value: $value")
    if (value is Float && !value.isFinite()) throw JSONException("Forbidden numeric value: $value")
    return value
}

/**
 * Any non-null value, the NULL sentinel included, yields its toString, so optString on a JSON null
 * does not return the fallback.
 */
internal fun asString(value: Any?): String? = when (value) {
    null -> null
    is String -> value
    else -> value.toString()
}

internal fun asBoolean(value: Any?): Boolean? = when (value) {
    is Boolean -> value
    is String -> when {
        // Only case-insensitive "true"/"false" strings convert, e.g. "TRUE" gives true; numbers
        // and other text give null, so opt falls back and get throws.
        value.equals("true", ignoreCase = true) -> true
        value.equals("false", ignoreCase = true) -> false
        else -> null
    }
    else -> null
}

internal fun asDouble(value: Any?): Double? = when (value) {
    is Double -> value
    is Number -> value.toDouble()
    is String -> value.trim().toDoubleOrNull()
    else -> null
}

/**
 * Numeric strings are parsed as Double and then truncated, so " 3.9 " gives 3.
 */
internal fun asInt(value: Any?): Int? = when (value) {
    is Int -> value
    is Number -> value.toInt()
    is String -> value.trim().toDoubleOrNull()?.toInt()
    else -> null
}

/**
 * Going through Double loses precision above 2^53, e.g. "9007199254740993" becomes
 * 9007199254740992.
 */
internal fun asLong(value: Any?): Long? = when (value) {
    is Long -> value
    is Number -> value.toLong()
    is String -> value.trim().toDoubleOrNull()?.toLong()
    else -> null
}

/** Convert a kernel value to the kotlinx element model for serialization. */
internal fun toElement(value: Any): JsonElement = when {
    value is JSONObject -> value.toElement()
    value is JSONArray -> value.toElement()
    // Compared by equality because the sentinel is a value, not a type.
    value == JsonNullValue -> JsonNull
    value is String -> JsonPrimitive(value)
    value is Boolean -> JsonPrimitive(value)
    value is Int || value is Long || value is Short || value is Byte -> JsonPrimitive(value.toLong())
    // Other numbers print as integers when they have no fraction: 2.0 becomes 2, while 2.5 stays
    // 2.5.
    value is Number -> {
        val d = value.toDouble()
        if (d == d.toLong().toDouble()) JsonPrimitive(d.toLong()) else JsonPrimitive(d)
    }
    else -> JsonPrimitive(value.toString())
}

/**
 * Rebuilds through put, so parsed values go through wrap and checked again.
 */
internal fun fromElement(element: JsonElement): Any = when (element) {
    is JsonObject -> JSONObject().also { obj ->
        for ((key, child) in element) obj.put(key, fromElement(child))
    }
    is JsonArray -> JSONArray().also { array ->
        for (child in element) array.put(fromElement(child))
    }
    JsonNull -> JSONObject.NULL
    is JsonPrimitive -> if (element.isString) {
        element.content
    } else {
        val raw = element.content
        // Unquoted literals are classified by their text: "42" gives Int, "5000000000" gives Long,
        // "1.5" gives Double, and "1e3" has no dot and fails the Long parse, so it becomes 1000.0;
        // unparseable text is kept as a String.
        when {
            raw == "true" -> true
            raw == "false" -> false
            raw == "null" -> JSONObject.NULL
            raw.contains('.') -> raw.toDoubleOrNull() ?: raw
            else -> {
                val asLong = raw.toLongOrNull()
                if (asLong != null) { if (asLong in Int.MIN_VALUE..Int.MAX_VALUE) asLong.toInt() else asLong } else raw.toDoubleOrNull() ?: raw
            }
        }
    }
}
