package codes.tashif.paisa.ai.catalog

/** Where a [ModelInfo] came from. */
enum class ModelSource { LIVE, MODELS_DEV, MANUAL, BUILT_IN }
