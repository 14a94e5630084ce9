package codes.tashif.paisa.ui.ai

import codes.tashif.paisa.ai.catalog.ModelInfo

/** Models grouped by their provider, for the model picker. */
data class PickerGroup(
    val providerId: String,
    val providerName: String,
    val models: List<ModelInfo>,
)
