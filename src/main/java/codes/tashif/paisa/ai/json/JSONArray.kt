/*
 * Holds an ordered JSON array in a mutable list of normalized values. Constructors and put
 * normalize input through wrap, and the typed accessors coerce stored values with the shared as*
 * helpers. The opt variants return a fallback when the index is out of range or the value cannot
 * be converted, and the get variants throw JSONException instead. toString converts the array to a
 * JsonArray and uses its compact output.
 */
package codes.tashif.paisa.ai.json

import kotlinx.serialization.json.JsonArray

/**
 * Replacement for `org.json.JSONArray`. Compact serialization is provided by
 * delegating to kotlinx.serialization's output.
 */
public class JSONArray private constructor(private val list: MutableList<Any>) {
    public constructor() : this(ArrayList())
    /**
     * Adopts the list of the parsed array; any other top-level value is rejected.
     */
    public constructor(text: String) : this(
        (JSONTokener(text).nextValue() as? JSONArray)?.list ?: throw JSONException("Value is not a JSON array"),
    )
    /**
     * Nested collections and maps are wrapped recursively into JSONArray and JSONObject.
     */
    public constructor(values: Collection<*>) : this(values.mapTo(ArrayList()) { wrap(it) })

    /**
     * Always appends, so a null still adds an element (the NULL sentinel); non-finite numbers
     * throw.
     */
    public fun put(value: Any?): JSONArray = apply { list.add(checked(wrap(value))) }

    public fun length(): Int = list.size

    /**
     * A negative or too-large index gives null instead of throwing.
     */
    public fun opt(index: Int): Any? = list.getOrNull(index)

    /**
     * Stored values are never null, so null here means only out of range, e.g. index 3 of three
     * elements reports "[0..3)".
     */
    public fun get(index: Int): Any = list.getOrNull(index) ?: throw JSONException("Index $index out of range [0..${list.size})")

    public fun optString(index: Int, fallback: String = ""): String = asString(opt(index)) ?: fallback

    public fun getString(index: Int): String = asString(get(index)) ?: throw mismatch(index, "String")

    public fun optInt(index: Int, fallback: Int = 0): Int = asInt(opt(index)) ?: fallback

    public fun getInt(index: Int): Int = asInt(get(index)) ?: throw mismatch(index, "int")

    public fun optLong(index: Int, fallback: Long = 0L): Long = asLong(opt(index)) ?: fallback

    public fun optDouble(index: Int, fallback: Double = Double.NaN): Double = asDouble(opt(index)) ?: fallback

    public fun getDouble(index: Int): Double = asDouble(get(index)) ?: throw mismatch(index, "double")

    public fun optBoolean(index: Int, fallback: Boolean = false): Boolean = asBoolean(opt(index)) ?: fallback

    public fun getBoolean(index: Int): Boolean = asBoolean(get(index)) ?: throw mismatch(index, "boolean")

    /**
     * No coercion is done: a string holding object text returns null.
     */
    public fun optJSONObject(index: Int): JSONObject? = opt(index) as? JSONObject

    public fun getJSONObject(index: Int): JSONObject = get(index) as? JSONObject ?: throw mismatch(index, "JSONObject")

    public fun optJSONArray(index: Int): JSONArray? = opt(index) as? JSONArray

    public fun getJSONArray(index: Int): JSONArray = get(index) as? JSONArray ?: throw mismatch(index, "JSONArray")

    internal fun toElement(): JsonArray = JsonArray(list.map { toElement(it) })

    override fun toString(): String = toElement().toString()
}
