package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.provider.AiProviderInfo

/** A provider with its key state + last live-fetch info. */
data class ProviderStatus(
    val info: AiProviderInfo,
    val hasKey: Boolean,
    val baseUrl: String,
    val modelCount: Int,
    /** Time of the last model refresh, null if never. */
    val liveFetchedAt: Long?,
    /** Error from the last refresh attempt, null if none. */
    val liveError: String?,
)
