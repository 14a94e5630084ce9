package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.catalog.CatalogSource
import codes.tashif.paisa.ai.catalog.ModelInfo

/**
 * The model catalog the UI reads: every model per provider, where it came
 * from, when, and whether the last fetch worked.
 */
data class CatalogState(
    val models: Map<String, List<ModelInfo>> = emptyMap(),
    val source: CatalogSource = CatalogSource.BUILT_IN,
    val fetchedAt: Long? = null,
    val error: String? = null,
    val refreshing: Boolean = false,
) {
    /**
     * Counts every entry across providers; for example, 3 and 5 models give 8.
     */
    val modelCount: Int get() = models.values.sumOf { it.size }

    /**
     * Gives null when the provider is missing or no model matches; if ids repeat, the first wins.
     */
    fun model(providerId: String, modelId: String): ModelInfo? =
        models[providerId]?.firstOrNull { it.id == modelId }
}
