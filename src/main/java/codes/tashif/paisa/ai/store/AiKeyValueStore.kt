package codes.tashif.paisa.ai.store

/**
 * String storage for the AI stack, with bulk reads and batched writes.
 */
internal interface AiKeyValueStore {
    /**
     * A snapshot of every string entry; AiKeyStore filters it by prefix.
     */
    fun strings(): Map<String, String>
    fun getString(key: String): String?
    fun contains(key: String): Boolean

    /** Commits [changes]; a `null` value removes the key. */
    fun commit(changes: Map<String, String?>): Boolean
}
