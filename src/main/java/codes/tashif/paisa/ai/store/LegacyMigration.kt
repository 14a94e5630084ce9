package codes.tashif.paisa.ai.store

import codes.tashif.paisa.ai.AiCredentials
import codes.tashif.paisa.ai.AiProvider
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.ai.provider.AiProviderInfo
import codes.tashif.paisa.ai.provider.AiUrl
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.BuiltInProviders
import codes.tashif.paisa.ai.provider.CustomProvider

/**
 * Pure mapping from the single-provider [AiCredentials] to the rung-centric [AiConfig].
 *
 * No Android dependencies — everything here is plain data in, plain data out.
 */
object LegacyMigration {

    /** The provider the legacy credentials resolved to, its key, and the updated config. */
    data class Migration(
        val providerId: String,
        val apiKey: String,
        val config: AiConfig,
    )

    /** Null when the legacy credentials are not configured. */
    fun migrate(legacy: AiCredentials, config: AiConfig): Migration? {
        if (!legacy.isConfigured) return null

        val (providerId, adjusted) = providerFor(legacy, config)
        val model = legacy.model.trim()
        var next = adjusted.copy(
            defaultLadder = adjusted.defaultLadder.ifEmpty { listOf(Rung(providerId, model)) },
            manualModels = addModel(adjusted.manualModels, providerId, model),
            legacyMigrated = true,
        )
        return Migration(providerId, legacy.apiKey.trim(), next)
    }

    /**
     * The old free-edit screen's apply, expressed as migration: provider fields map to a
     * provider id (non-default URL → the matching provider's override, a foreign
     * OpenAI URL → custom-* entry), and exactly one rung results.
     */
    fun applyOldScreen(creds: AiCredentials, config: AiConfig): Migration {
        val (providerId, adjusted) = providerFor(creds, config)
        val model = creds.model.trim().ifEmpty { creds.provider.defaultModel }
        val next = adjusted.copy(
            defaultLadder = listOf(Rung(providerId, model)),
            manualModels = addModel(adjusted.manualModels, providerId, model),
        )
        return Migration(providerId, creds.apiKey.trim(), next)
    }

    /**
     * Resolve a (provider, baseUrl) pair to a provider id, absorbing any foreign URL into
     * the config. The first option found wins for OpenAI-compatible URLs.
     */
    fun providerFor(creds: AiCredentials, config: AiConfig): Pair<String, AiConfig> {
        val url = ProviderResolution.normalize(creds.baseUrl)
        return when (creds.provider) {
            AiProvider.GEMINI ->
                builtIn("google", "https://generativelanguage.googleapis.com/v1beta", url, config)
            AiProvider.ANTHROPIC ->
                builtIn("anthropic", "https://api.anthropic.com", url, config)
            AiProvider.OPENAI_COMPATIBLE -> openAiCompatible(url, config)
        }
    }

    /** A built-in provider: its own default is implicit, anything else becomes an override. */
    private fun builtIn(id: String, defaultUrl: String, url: String, config: AiConfig) =
        if (url.isEmpty() || url == defaultUrl) id to config
        else id to config.copy(baseUrls = config.baseUrls + (id to url))

    /**
     * An OpenAI-compatible URL: the default OpenAI endpoint is the built-in; any URL
     * matching a built-in OpenAI-style provider maps to it; everything else becomes a
     * named custom-* provider.
     */
    private fun openAiCompatible(url: String, config: AiConfig): Pair<String, AiConfig> {
        if (url.isEmpty() || url == "https://api.openai.com/v1") return "openai" to config

        BuiltInProviders.all
            .firstOrNull { it.style == ApiStyle.OPENAI && it.defaultBaseUrl == url }
            ?.let { return it.id to config }

        // An existing custom provider with this URL is reused.
        config.customProviders
            .firstOrNull { it.style == ApiStyle.OPENAI && ProviderResolution.normalize(it.baseUrl) == url }
            ?.let { return it.id to config }

        val host = AiUrl.parse(url)?.host ?: url.substringAfter("://").substringBefore('/')
        val name = "Custom ($host)"
        val taken = config.customProviders.map { it.id }.toHashSet()
        val custom = CustomProvider(
            id = ProviderResolution.newCustomId(host, taken),
            name = name,
            style = ApiStyle.OPENAI,
            baseUrl = url,
        )
        val next = config.copy(
            customProviders = config.customProviders + custom,
        )
        return custom.id to next
    }

    private fun addModel(
        manual: Map<String, List<String>>,
        providerId: String,
        model: String,
    ): Map<String, List<String>> {
        val existing = manual[providerId].orEmpty()
        if (model in existing) return manual
        return manual + (providerId to existing + model)
    }

    // — back-compat accessor for collaborators still on the flat-struct API ———————————

    /**
     * Project a config as the single flattened credential the old accessor exposed,
     * for the unmigrated call sites. Pure — the caller supplies the key lookup.
     */
    fun toLegacy(
        config: AiConfig,
        keyFor: (String) -> String?,
        baseUrlFor: (AiProviderInfo) -> String,
    ): AiCredentials {
        val rung = shownRung(config, keyFor) ?: return AiCredentials()
        val provider = ProviderResolution.find(config, rung.providerId) ?: return AiCredentials()
        val style = when (provider.style) {
            ApiStyle.ANTHROPIC -> AiProvider.ANTHROPIC
            ApiStyle.GEMINI -> AiProvider.GEMINI
            ApiStyle.OPENAI, ApiStyle.RELAYROOM -> AiProvider.OPENAI_COMPATIBLE
        }
        return AiCredentials(
            provider = style,
            apiKey = keyFor(provider.id).orEmpty(),
            baseUrl = baseUrlFor(provider),
            model = rung.modelId,
        )
    }

    /**
     * The rung shown: the first one with a key, falling back to the first rung.
     */
    fun shownRung(config: AiConfig, keyFor: (String) -> String?): Rung? =
        config.defaultLadder.firstOrNull { r ->
            keyFor(r.providerId) != null
        } ?: config.defaultLadder.firstOrNull()
}
