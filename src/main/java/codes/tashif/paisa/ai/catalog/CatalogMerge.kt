package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.provider.AiProviderInfo

/**
 * The effective model catalog of one provider.
 *
 * Precedence, per model id:
 *  1. the provider's reported list (live `/models`, falling back to the models.dev list and
 *     then to the built-in catalog) – it alone decides *which* models exist;
 *  2. live and manual ids are enriched with metadata from the provider's models.dev list when
 *     the id is known there, otherwise from the models.dev index; aliases stay as reported;
 *  3. manual ids are only ever appended (deduplicated).
 */
object CatalogMerge {

    fun modelsFor(
        provider: AiProviderInfo,
        modelsDev: ModelsDevSnapshot,
        live: LiveList?,
        manual: List<String>,
    ): List<ModelInfo> {
        // Empty when the provider has no models.dev id or models.dev lacks it.
        val catalogModel =
            provider.modelsDevId?.let { modelsDev.providers[it]?.models }.orEmpty()
        // If the list repeats an id, the later entry overwrites the earlier one.
        val knownMetadata = buildMap<String, ModelInfo> {
            for (m in catalogModel) put(m.id, m)
        }

        // The provider's own models.dev entry takes priority over the global index.
        fun knownModel(id: String): ModelInfo? = knownMetadata[id] ?: modelsDev.lookup(id)

        // An empty live list is treated like a missing one, so a fetch that returned nothing never
        // blanks the catalog.
        val base: List<ModelInfo> = if (live != null && live.models.isNotEmpty()) {
            live.models.map { reported ->
                if (reported.alias) reported else reported.enrichedBy(knownModel(reported.id))
            }
        } else if (catalogModel.isNotEmpty()) {
            catalogModel
        } else {
            BuiltInModels.forProvider(provider.id)
        }

        val baseIds = base.mapTo(HashSet()) { it.id }
        // Blank ids and ids already listed are skipped, and distinct keeps each id's first
        // position.
        val extra = manual
            .filter { it.isNotBlank() && it !in baseIds }
            .distinct()
            .map { id -> ModelInfo(id = id, source = ModelSource.MANUAL).enrichedBy(knownModel(id)) }
        // Reported models always come first, with manual additions after them.
        return base + extra
    }
}
