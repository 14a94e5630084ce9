package codes.tashif.paisa.ai.catalog

/** Provenance of a provider's visible model list. */
enum class CatalogSource {
    /**
     * The list was obtained by a fetch rather than from a stored copy.
     */
    NETWORK,

    CACHE,

    BUILT_IN,
}
