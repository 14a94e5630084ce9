package codes.tashif.paisa.ai

/**
 * The legacy single-provider settings: one provider, key, endpoint and model.
 * The no-argument value means "not configured".
 */
data class AiCredentials(
    val provider: AiProvider = AiProvider.GEMINI,
    val apiKey: String = "",
    val baseUrl: String = "",
    val model: String = "",
) {
    /** A key and a model to run it with. */
    val isConfigured: Boolean get() = apiKey.isNotBlank() && model.isNotBlank()
}
