package codes.tashif.paisa.ai.store

import codes.tashif.paisa.ai.AiCredentialsStore
import codes.tashif.paisa.ai.aiIoDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The user's own API keys, one per provider.
 *
 * Backed by the preferences of [AiCredentialsStore]. The provider id is the
 * key's name, prefixed with `key.`.
 *
 * [withKeys] is a derived set of the providers that have a key; [hasKey]
 * answers it synchronously.
 */
@Suppress("DEPRECATION")
class AiKeyStore(legacy: AiCredentialsStore) {

    private val prefs: AiKeyValueStore = legacy.store

    private val _withKeys = MutableStateFlow(readIds())
    val withKeys: StateFlow<Set<String>> = _withKeys.asStateFlow()

    /**
     * Blank stored values read as null, matching readIds, which skips them.
     */
    fun key(providerId: String): String? = prefs.getString(PREFIX + providerId)?.ifBlank { null }

    fun hasKey(providerId: String): Boolean = providerId in _withKeys.value

    /** A blank key is a remove, not a write of "". */
    suspend fun save(providerId: String, key: String): Boolean = withContext(aiIoDispatcher) {
        val trimmed = key.trim()
        // Input that is empty after trimming deletes the entry, so save never writes a blank key.
        if (trimmed.isEmpty()) return@withContext remove(providerId)
        val ok = prefs.commit(mapOf(PREFIX + providerId to trimmed))
        // Rescanned rather than patched, so the set matches storage even when the commit failed.
        _withKeys.value = readIds()
        ok
    }

    suspend fun remove(providerId: String): Boolean = withContext(aiIoDispatcher) {
        val ok = prefs.commit(mapOf(PREFIX + providerId to null))
        _withKeys.value = readIds()
        ok
    }

    /**
     * Example: key.a=abc, key.b="  ", theme=dark gives {a}.
     */
    private fun readIds(): Set<String> = prefs.strings()
        .filter { (name, value) -> name.startsWith(PREFIX) && value.isNotBlank() }
        .keys.mapTo(HashSet()) { it.removePrefix(PREFIX) }

    private companion object {
        const val PREFIX = "key."
    }
}
