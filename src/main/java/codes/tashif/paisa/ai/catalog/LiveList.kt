package codes.tashif.paisa.ai.catalog

/** A provider's live model list together with the time it was fetched. */
data class LiveList(
    val models: List<ModelInfo>,
    val fetchedAt: Long,
)
