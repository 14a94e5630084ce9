/*
 * Holds an insertion-ordered JSON object in a LinkedHashMap, using the same wrap, checked and as*
 * pipeline as JSONArray. A put with Kotlin null removes the key, while JSON null is stored as the
 * NULL sentinel. Absent keys and stored nulls therefore differ for has and get, but isNull treats
 * them alike. Serialization goes through JsonObject, and key order matches insertion.
 */
package codes.tashif.paisa.ai.json

import kotlinx.serialization.json.JsonObject

/**
 * Replacement for `org.json.JSONObject`.
 *
 * Backed by a [LinkedHashMap] so key insertion order is preserved in compact
 * serialization. Values are normalized to String / Boolean / Number / null /
 * nested [JSONObject] / [JSONArray]; other types are stored as their string
 * form. `put` rejects non-finite numbers.
 */
public class JSONObject private constructor(private val map: LinkedHashMap<String, Any>) {
    public constructor() : this(LinkedHashMap())
    /**
     * Adopts the map of the parsed object; any other top-level value is rejected.
     */
    public constructor(text: String) : this(
        (JSONTokener(text).nextValue() as? JSONObject)?.map ?: throw JSONException("Value is not a JSON object"),
    )
    public constructor(values: Map<*, *>) : this() {
        for ((key, value) in values) {
            // Keys are stringified, so 1 and "1" collide and the later entry wins.
            val k = key?.toString() ?: throw JSONException("Null key")
            map[k] = wrap(value)
        }
    }

    public fun put(name: String, value: Any?): JSONObject = apply {
        // To store an explicit JSON null, pass JSONObject.NULL instead.
        if (value == null) {
            map.remove(name)
        } else {
            map[name] = checked(wrap(value))
        }
    }

    public fun remove(name: String): Any? = map.remove(name)

    public fun has(name: String): Boolean = map.containsKey(name)

    /**
     * True both for a missing key and for a stored NULL sentinel.
     */
    public fun isNull(name: String): Boolean {
        val v = map[name]
        return v == null || v === NULL
    }

    public fun length(): Int = map.size

    /**
     * Iterates a snapshot copy, so put or remove during iteration cannot disturb it.
     */
    public fun keys(): Iterator<String> = map.keys.toList().iterator()

    public fun opt(name: String): Any? = map[name]

    /**
     * A present NULL sentinel is returned; only a missing key throws.
     */
    public fun get(name: String): Any = map[name] ?: throw JSONException("No value for $name")

    public fun optString(name: String, fallback: String = ""): String = asString(opt(name)) ?: fallback

    public fun getString(name: String): String = asString(get(name)) ?: throw mismatch(name, "String")

    public fun optInt(name: String, fallback: Int = 0): Int = asInt(opt(name)) ?: fallback

    public fun getInt(name: String): Int = asInt(get(name)) ?: throw mismatch(name, "int")

    public fun optLong(name: String, fallback: Long = 0L): Long = asLong(opt(name)) ?: fallback

    public fun getLong(name: String): Long = asLong(get(name)) ?: throw mismatch(name, "long")

    public fun optDouble(name: String, fallback: Double = Double.NaN): Double = asDouble(opt(name)) ?: fallback

    public fun getDouble(name: String): Double = asDouble(get(name)) ?: throw mismatch(name, "double")

    public fun optBoolean(name: String, fallback: Boolean = false): Boolean = asBoolean(opt(name)) ?: fallback

    public fun getBoolean(name: String): Boolean = asBoolean(get(name)) ?: throw mismatch(name, "boolean")

    public fun optJSONObject(name: String): JSONObject? = opt(name) as? JSONObject

    public fun getJSONObject(name: String): JSONObject = get(name) as? JSONObject ?: throw mismatch(name, "JSONObject")

    public fun optJSONArray(name: String): JSONArray? = opt(name) as? JSONArray

    public fun getJSONArray(name: String): JSONArray = get(name) as? JSONArray ?: throw mismatch(name, "JSONArray")

    /**
     * mapValues keeps the LinkedHashMap order, so output order follows insertion.
     */
    internal fun toElement(): JsonObject = JsonObject(map.mapValues { toElement(it.value) })

    override fun toString(): String = toElement().toString()

    /**
     * Stored nulls are this exact instance, and isNull checks it by identity.
     */
    public companion object {
        /** Sentinel for JSON null values. */
        public val NULL: Any = JsonNullValue
    }
}
