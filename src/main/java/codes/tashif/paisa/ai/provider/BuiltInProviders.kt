/*
 * Holds the fixed table of built-in AI providers as AiProviderInfo records keyed by string ids,
 * and looks one up by id. Each entry pairs an id with a display name, an ApiStyle and a default
 * base URL. OpenAI, Anthropic, Google and OpenCode Zen set followsModelsDevUrl to false; the rest
 * keep the constructor's default. Only OpenAI is marked nativeOpenAi, and RelayRoom has no
 * modelsDevId.
 */
package codes.tashif.paisa.ai.provider

/** Built-in provider ids, default base URLs, and the static provider table. */
object BuiltInProviders {
    /**
     * Ids must stay unique within all, since byId returns the first match.
     */
    const val OPENAI = "openai"
    const val ANTHROPIC = "anthropic"
    const val GOOGLE = "google"
    const val RELAYROOM = "relayroom"
    const val OPENROUTER = "openrouter"
    const val DEEPSEEK = "deepseek"
    const val GROQ = "groq"
    const val NVIDIA = "nvidia"
    const val OPENCODE = "opencode"

    /**
     * Base URLs have no trailing slash because request builders such as GeminiStyle append paths
     * like /models directly to the base.
     */
    const val OPENAI_URL = "https://api.openai.com/v1"
    const val ANTHROPIC_URL = "https://api.anthropic.com"
    const val GEMINI_URL = "https://generativelanguage.googleapis.com/v1beta"
    const val RELAYROOM_DEFAULT_URL = "http://10.0.2.2:8317/v1"
    const val OPENCODE_URL = "https://opencode.ai/zen/v1"

    /** Static metadata for every built-in provider. */
    val all: List<AiProviderInfo> = listOf(
        AiProviderInfo(OPENAI, "OpenAI", ApiStyle.OPENAI, OPENAI_URL,
            modelsDevId = "openai", nativeOpenAi = true,
            followsModelsDevUrl = false),
        AiProviderInfo(ANTHROPIC, "Anthropic", ApiStyle.ANTHROPIC, ANTHROPIC_URL,
            modelsDevId = "anthropic",
            followsModelsDevUrl = false),
        AiProviderInfo(GOOGLE, "Google Gemini", ApiStyle.GEMINI, GEMINI_URL,
            modelsDevId = "google",
            followsModelsDevUrl = false),
        AiProviderInfo(RELAYROOM, "RelayRoom", ApiStyle.RELAYROOM, RELAYROOM_DEFAULT_URL),
        AiProviderInfo(OPENROUTER, "OpenRouter", ApiStyle.OPENAI, "https://openrouter.ai/api/v1",
            modelsDevId = "openrouter"),
        AiProviderInfo(DEEPSEEK, "DeepSeek", ApiStyle.OPENAI, "https://api.deepseek.com",
            modelsDevId = "deepseek"),
        AiProviderInfo(GROQ, "Groq", ApiStyle.OPENAI, "https://api.groq.com/openai/v1",
            modelsDevId = "groq"),
        AiProviderInfo(NVIDIA, "NVIDIA", ApiStyle.OPENAI, "https://integrate.api.nvidia.com/v1",
            modelsDevId = "nvidia"),
        AiProviderInfo(OPENCODE, "OpenCode Zen", ApiStyle.OPENAI, OPENCODE_URL,
            modelsDevId = "opencode", followsModelsDevUrl = false),
    )

    /**
     * Linear scan over all that returns null for any id not in the table, such as a custom
     * provider's id.
     */
    fun byId(id: String): AiProviderInfo? = all.firstOrNull { it.id == id }
}
