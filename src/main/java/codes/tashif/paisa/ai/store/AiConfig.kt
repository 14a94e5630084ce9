package codes.tashif.paisa.ai.store

import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.ai.provider.CustomProvider

/**
 * The whole authenticated-model configuration.
 *
 *  - [defaultLadder]: the default ladder of rungs.
 *  - [serviceLadders]: a per-service ladder override.
 *  - [manualModels]: the user's hand-curated model list per provider id.
 *  - [customProviders]: user-defined providers.
 *  - [baseUrls]: user overrides of provider base URLs (providerId → URL).
 *  - [legacyMigrated]: whether the legacy settings have already been migrated.
 */
data class AiConfig(
    val customProviders: List<CustomProvider> = emptyList(),
    val baseUrls: Map<String, String> = emptyMap(), // providerId -> base URL override
    val defaultLadder: List<Rung> = emptyList(),
    val serviceLadders: Map<AiService, List<Rung>> = emptyMap(),
    val manualModels: Map<String, List<String>> = emptyMap(),
    val legacyMigrated: Boolean = false,
)
