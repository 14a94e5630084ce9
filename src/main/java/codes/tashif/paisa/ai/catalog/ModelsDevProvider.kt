/*
 * Groups one provider's id, display name, optional API URL and its models.
 */
package codes.tashif.paisa.ai.catalog

data class ModelsDevProvider(
    val id: String,
    val name: String,
    val api: String?,
    val models: List<ModelInfo>,
)
