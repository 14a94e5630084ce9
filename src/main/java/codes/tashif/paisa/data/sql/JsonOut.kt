/*
 * Builds JSON text step by step into one buffer. A stack records, for each open object or array,
 * whether it already holds an item, so commas go only between siblings. Callers must pair every
 * begin with its end and must call name before each value inside an object, because the class
 * checks neither. sqlValue maps SQL column values onto these writers, and toString returns the
 * text built so far.
 */
package codes.tashif.paisa.data.sql

import kotlin.io.encoding.Base64

/**
 * Minimal streaming JSON builder for nested objects/arrays of scalars.
 */
class JsonOut {
    private val sb = StringBuilder()
    /**
     * The top of the stack is the innermost open container, and its entry becomes true once that
     * container holds at least one item.
     */
    private val hasItems = ArrayDeque<Boolean>()
    /**
     * name sets this flag so that the value after it writes no comma, since the key already took
     * that slot.
     */
    private var afterName = false

    /**
     * Example: in an array that already has one item, the next value sees true and writes a comma
     * first. At top level the stack is empty, so no comma is written.
     */
    private fun beforeItem() {
        if (afterName) {
            afterName = false
            return
        }
        if (hasItems.isNotEmpty()) {
            if (hasItems.last()) sb.append(',')
            hasItems[hasItems.size - 1] = true
        }
    }

    fun beginObject(): JsonOut { beforeItem(); sb.append('{'); hasItems.addLast(false); return this }
    fun endObject(): JsonOut { hasItems.removeLast(); sb.append('}'); return this }
    fun beginArray(): JsonOut { beforeItem(); sb.append('['); hasItems.addLast(false); return this }
    fun endArray(): JsonOut { hasItems.removeLast(); sb.append(']'); return this }

    fun name(key: String): JsonOut {
        beforeItem()
        string(key)
        sb.append(':')
        afterName = true
        return this
    }

    fun value(v: String?): JsonOut {
        beforeItem()
        if (v == null) sb.append("null") else string(v)
        return this
    }

    fun value(v: Long): JsonOut { beforeItem(); sb.append(v); return this }
    fun value(v: Int): JsonOut = value(v.toLong())
    fun value(v: Boolean): JsonOut { beforeItem(); sb.append(v); return this }
    fun value(v: Double): JsonOut {
        beforeItem()
        // JSON has no NaN or infinity, so those values are written as null.
        if (v.isNaN() || v.isInfinite()) sb.append("null") else sb.append(v.toString())
        return this
    }
    fun nullValue(): JsonOut { beforeItem(); sb.append("null"); return this }

    /** A SQL value as JSON: null/Long/Double pass through, bytes become `{"b64":...}`, anything else is written as its string. */
    fun sqlValue(v: Any?): JsonOut {
        when (v) {
            null -> nullValue()
            is Long -> value(v)
            is Double -> value(v)
            is ByteArray -> beginObject().name("b64").value(Base64.encode(v)).endObject()
            else -> value(v.toString())
        }
        return this
    }

    private fun string(s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> if (c.code < 0x20) {
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else {
                    sb.append(c)
                }
            }
        }
        sb.append('"')
    }

    override fun toString(): String = sb.toString()
}
