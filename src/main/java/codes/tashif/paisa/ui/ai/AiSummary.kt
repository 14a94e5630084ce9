package codes.tashif.paisa.ui.ai

import codes.tashif.paisa.ai.CatalogState
import codes.tashif.paisa.ai.ProviderStatus
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.LadderState

/**
 * The at-a-glance state of the AI setup.
 */
data class AiSummary(
    val modelName: String? = null,
    val providerName: String? = null,
) {
    val ready: Boolean get() = modelName != null

    companion object {
        /**
         * The model and provider of the first usable rung: walks every service's ladder top-down,
         * looking for the first rung whose provider has a key set. `null` for both when nothing is
         * ready yet.
         */
        fun of(ladders: LadderState, providers: List<ProviderStatus>, catalog: CatalogState): AiSummary {
            // Providers without a key are left out, so checking a rung is a single lookup by
            // provider id.
            val keyed = providers.filter { it.hasKey }.associateBy { it.info.id }
            // Services go in `AiService.entries` order, so a lower rung of an earlier service wins
            // over the top rung of a later one.
            val firstReadyRung = AiService.entries
                .asSequence()
                .flatMap { service -> ladders.forService(service).asSequence() }
                .firstOrNull { keyed.containsKey(it.providerId) }
                ?: return AiSummary()
            // `getValue` cannot fail here: the rung was chosen only because `keyed` holds its
            // provider id.
            return AiSummary(
                modelName = modelName(firstReadyRung, catalog),
                providerName = keyed.getValue(firstReadyRung.providerId).info.name,
            )
        }
    }
}
