package codes.tashif.paisa.ai.catalog

/**
 * A small opaque key-value store for cached catalog data.
 */
interface AiCacheStore {
    /** The cached value for [name], or null if absent. */
    fun read(name: String): String?

    /**
     * Writes [text] under [name], returning true on success.
     */
    fun write(name: String, text: String): Boolean
}
