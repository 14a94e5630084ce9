package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.store.AiKeyValueStore
import codes.tashif.paisa.ai.store.SharedPrefsAiStore

/**
 * The legacy single-provider credentials, kept in the encrypted credentials file that now also
 * holds the per-provider `key.<id>` entries ([store] is shared with the key store). Read once at
 * start to migrate, then cleared.
 */
@Deprecated("Single-provider credentials; kept only to migrate them into per-provider keys and ladders.")
class AiCredentialsStore(store: SharedPrefsAiStore) {

    internal val store: AiKeyValueStore = store

    /** The stored legacy settings; a missing model falls back to the provider's default. */
    fun load(): AiCredentials {
        val provider = store.getString(K_PROVIDER)
            ?.let { name -> AiProvider.entries.firstOrNull { it.name == name } }
            ?: AiProvider.GEMINI
        return AiCredentials(
            provider = provider,
            apiKey = store.getString(K_API_KEY).orEmpty(),
            baseUrl = store.getString(K_BASE_URL).orEmpty(),
            model = store.getString(K_MODEL)?.ifBlank { null } ?: provider.defaultModel,
        )
    }

    fun hasLegacy(): Boolean = LEGACY_KEYS.any { store.contains(it) }

    /** Deletes only the legacy fields; the `key.<id>` entries stay. */
    fun clearLegacy(): Boolean = store.commit(LEGACY_KEYS.associateWith { null })

    private companion object {
        const val K_PROVIDER = "provider"
        const val K_API_KEY = "api_key"
        const val K_BASE_URL = "base_url"
        const val K_MODEL = "model"
        val LEGACY_KEYS = listOf(K_PROVIDER, K_API_KEY, K_BASE_URL, K_MODEL)
    }
}
