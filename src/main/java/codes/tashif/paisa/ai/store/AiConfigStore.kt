package codes.tashif.paisa.ai.store

import codes.tashif.paisa.ai.aiIoDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The [AiConfig] behind one small preferences blob. Reads never touch the
 * disk; writes hold a mutex ([update] read-modify-writes) and commit
 * synchronously, so a reader can never observe a half-written config.
 */
class AiConfigStore internal constructor(private val prefs: AiKeyValueStore) {

    /**
     * Read once at construction; later changes to this key made outside this store are not picked
     * up.
     */
    private val _config: MutableStateFlow<AiConfig> = MutableStateFlow(AiConfigCodec.decode(prefs.getString(KEY)))

    /** Live settings. */
    val config: StateFlow<AiConfig> = _config.asStateFlow()

    private val mutex = Mutex()

    /** Apply a change to the stored config and broadcast it, in one atomic step. */
    suspend fun update(change: (AiConfig) -> AiConfig): AiConfig = mutex.withLock {
        // Runs under the lock, so it must not call update or tryUpdate itself; Mutex is not
        // reentrant and would deadlock.
        val next = change(_config.value)
        // An unchanged value by equals means no disk write and no new emission.
        if (next == _config.value) return next
        save(next)
        // Published after save returns, whether or not the commit succeeded.
        _config.value = next
        next
    }

    /**
     * [update], but refuses rather than writes when the store rejects the save,
     * returning whether it stuck.
     */
    suspend fun tryUpdate(change: (AiConfig) -> AiConfig): Boolean = mutex.withLock {
        val next = change(_config.value)
        if (next == _config.value) return true
        // On a failed commit, config keeps its old value.
        if (!save(next)) return false
        _config.value = next
        true
    }

    private suspend fun save(config: AiConfig): Boolean = withContext(aiIoDispatcher) {
        prefs.commit(mapOf(KEY to AiConfigCodec.encode(config)))
    }

    companion object {
        const val PREFS_NAME = "paisa_ai_config"
        private const val KEY = "config"
    }
}
