package codes.tashif.paisa.ai.provider

import codes.tashif.paisa.ai.catalog.ModelInfo

/**
 * Everything a [ModelCaller] needs to reach one model on one provider, resolved from the user's
 * settings.
 *
 * [thinking] is the app's normalized reasoning-effort ladder. A `null` level means "do not send it".
 * [modelInfo] is the resolved model's catalog entry, used to pick the right effort word for native
 * OpenAI reasoning models.
 */
data class LlmCall(
    val provider: AiProviderInfo,
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val thinking: ThinkingLevel? = null,
    val routeMode: RouteMode = RouteMode.AUTO,
    val modelInfo: ModelInfo? = null,
) {
    val style: ApiStyle get() = provider.style
    /**
     * Trims whitespace and every trailing slash, so appending a path such as "/chat/completions"
     * never produces a double slash.
     */
    val base: String get() = baseUrl.trim().trimEnd('/')
}
