package codes.tashif.paisa.ai.catalog

/** One immutable UI/runtime state of the models.dev catalog. */
data class ModelsDevState(
    val snapshot: ModelsDevSnapshot = ModelsDevSnapshot.EMPTY,
    val source: CatalogSource = CatalogSource.BUILT_IN,
    val fetchedAt: Long? = null,
    val error: String? = null,
    val refreshing: Boolean = false,
)
