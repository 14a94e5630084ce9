package codes.tashif.paisa.ai.catalog

/**
 * Parsed catalog: kept providers plus a flat exact-id index for fast lookup.
 */
data class ModelsDevSnapshot(
    val providers: Map<String, ModelsDevProvider>,
    /** Lowercased model id (full and bare tail) → ModelInfo, for exact (non-fuzzy) resolution. */
    val index: Map<String, ModelInfo>,
) {
    /**
     * Counts only kept providers, so it can differ from the index size.
     */
    val modelCount: Int get() = providers.values.sumOf { it.models.size }

    /** Exact, case-insensitive id match, falling back to the part after the last '/'. */
    fun lookup(modelId: String): ModelInfo? {
        val key = modelId.lowercase()
        // "a/Foo-1" tries "a/foo-1", then the tail "foo-1".
        return index[key] ?: index[key.substringAfterLast('/')]
    }

    companion object {
        val EMPTY = ModelsDevSnapshot(emptyMap(), emptyMap())
    }
}
