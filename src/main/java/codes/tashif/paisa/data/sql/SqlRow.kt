/*
 * Holds one row's values in column order. The getters convert values loosely instead of throwing,
 * and index turns a column name into the position they take.
 */
package codes.tashif.paisa.data.sql

/** One result row, column values keyed by name (and addressable by position). */
class SqlRow(val columns: List<String>, private val values: List<Any?>) {
    fun isNull(i: Int): Boolean = values[i] == null
    operator fun get(i: Int): Any? = values[i]
    /**
     * Blobs are decoded as UTF-8 text, and any other value, null included, uses toString.
     */
    fun getString(i: Int): String = (values[i] as? ByteArray)?.let { it.decodeToString() } ?: values[i].toString()
    /**
     * Null or non-numeric values give 0. A string such as "2.9" falls back to Double and is cut to
     * 2.
     */
    fun getLong(i: Int): Long = when (val v = values[i]) {
        is Long -> v
        is Double -> v.toLong()
        is String -> v.toLongOrNull() ?: v.toDoubleOrNull()?.toLong() ?: 0L
        else -> 0L
    }
    fun getInt(i: Int): Int = getLong(i).toInt()
    fun getDouble(i: Int): Double = when (val v = values[i]) {
        is Double -> v
        is Long -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
    fun getBlob(i: Int): ByteArray? = values[i] as? ByteArray
    fun index(name: String): Int {
        val i = columns.indexOf(name)
        // An absent name throws IllegalArgumentException listing the available columns. When names
        // repeat, the first match wins.
        require(i >= 0) { "No column $name in ${columns.joinToString()}" }
        return i
    }
    /**
     * Entries keep column order. If a name repeats, the later value replaces the earlier one.
     */
    fun toMap(): Map<String, Any?> = LinkedHashMap<String, Any?>(columns.size.coerceAtLeast(16)).also { m ->
        for (i in columns.indices) m[columns[i]] = values[i]
    }
}
