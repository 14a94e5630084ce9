package codes.tashif.paisa.ai.store

import codes.tashif.paisa.ai.provider.AiProviderInfo
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.BuiltInProviders
import codes.tashif.paisa.ai.provider.CustomProvider

/** Lookup helpers shared by the config store, migration, and runtime resolution. */
object ProviderResolution {

    /** Built-ins plus the user's customs, in display order (built-ins first). */
    fun all(config: AiConfig): List<AiProviderInfo> =
        BuiltInProviders.all + config.customProviders.map(CustomProvider::toInfo)

    /** Built-in first, then custom; null for an id that no longer exists. */
    fun find(config: AiConfig, id: String): AiProviderInfo? =
        BuiltInProviders.byId(id) ?: config.customProviders.find { it.id == id }?.toInfo()

    /**
     * Effective endpoint for [provider]. Precedence: user override (non-blank) → live
     * models.dev api → the provider's default. The live url is consulted only for
     * built-in OpenAI-style providers that follow the models.dev url.
     */
    fun baseUrl(provider: AiProviderInfo, config: AiConfig, modelsDevApi: String? = null): String {
        config.baseUrls[provider.id]?.takeIf { it.isNotBlank() }?.let { return it }
        if (!provider.custom && !provider.nativeOpenAi &&
            provider.style == ApiStyle.OPENAI && provider.followsModelsDevUrl
        ) {
            modelsDevApi?.trimEnd('/')?.let { return it }
        }
        return provider.defaultBaseUrl
    }

    /** Normalize a user-typed OpenAI-compatible base url (drop trailing slashes / endpoint). */
    fun normalize(url: String): String =
        url.trim().trimEnd('/').removeSuffix("/chat/completions").trimEnd('/')

    /**
     * Mint an id for a new custom provider. Ids are `custom-*`; uniqueness against [taken]
     * and the built-ins is ensured by suffixing -2/-3/….
     */
    fun newCustomId(name: String, taken: Set<String>): String {
        val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-")
            .trim('-').take(24).ifEmpty { "provider" }
        var id = "custom-$slug"
        var n = 2
        while (id in taken || BuiltInProviders.byId(id) != null) id = "custom-$slug-${n++}"
        return id
    }
}
