package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.aiIoDispatcher
import codes.tashif.paisa.ai.provider.AiProviderInfo
import codes.tashif.paisa.ai.provider.BuiltInProviders
import codes.tashif.paisa.ai.provider.ProviderClient
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.platform.nowMillis

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns model metadata: the models.dev snapshot, the per-provider live model lists and the
 * relay model options. Each is cached on disk.
 */
class ModelCatalog(
    private val cache: AiCacheStore,
    private val lister: LiveModelLister,
    private val client: ProviderClient,
) {
    private val _modelsDev = MutableStateFlow(ModelsDevState())
    val modelsDev: StateFlow<ModelsDevState> = _modelsDev.asStateFlow()

    private val _live = MutableStateFlow<Map<String, LiveList>>(emptyMap())
    val live: StateFlow<Map<String, LiveList>> = _live.asStateFlow()

    private val _liveErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val liveErrors: StateFlow<Map<String, String>> = _liveErrors.asStateFlow()

    private val _relayOptions =
        MutableStateFlow<Map<RelayOptionsKey, LiveModelParsers.RelayModelOptions>>(emptyMap())
    val relayOptions: StateFlow<Map<RelayOptionsKey, LiveModelParsers.RelayModelOptions>> =
        _relayOptions.asStateFlow()

    // Guards the one-shot disk load so it runs at most once; the disk read is suspending,
    // so it runs under a Mutex rather than inside an update lambda.
    private var cacheLoaded = false
    private val mutex = Mutex()

    // Serializes cache writes. Each write encodes the latest in-memory state at flush time,
    // so concurrent refreshes can't overwrite each other's entries.
    private val writeMutex = Mutex()

    /** Warm-start from disk (idempotent). */
    suspend fun ensureLoaded() {
        if (cacheLoaded) return
        mutex.withLock {
            // Checked again under the lock because another caller may have finished the load while
            // this one waited.
            if (cacheLoaded) return
            withContext(aiIoDispatcher) {
                cache.read(MODELS_DEV_FILE)?.let { json ->
                    CatalogCodec.decodeModelsDev(json)?.let { (snap, at) ->
                        _modelsDev.value = ModelsDevState(snap, CatalogSource.CACHE, at)
                    }
                }
                cache.read(LIVE_FILE)?.let { json ->
                    CatalogCodec.decodeLive(json)?.let { _live.value = it }
                }
                cache.read(RELAY_OPTIONS_FILE)?.let { json ->
                    RelayOptions.decode(json)?.let { _relayOptions.value = it }
                }
            }
            // Set only after all three reads finish, so if a read or decode throws, the flag stays
            // false and the next call tries the load again.
            cacheLoaded = true
        }
    }

    fun isStale(now: Long = nowMillis()): Boolean {
        // A snapshot that was never fetched or loaded counts as stale.
        val at = _modelsDev.value.fetchedAt ?: return true
        return now - at > STALE_AFTER_MS
    }

    /**
     * Refresh the models.dev snapshot from the network. Parsing runs on [Dispatchers.Default]
     * and disk writes on [aiIoDispatcher].
     */
    suspend fun refreshModelsDev(): Result<Unit> {
        ensureLoaded()
        // Every path below clears this flag: success replaces the state, and both catch blocks
        // reset it.
        _modelsDev.update { it.copy(refreshing = true) }
        return try {
            val body = client.get(
                url = "https://models.dev/api.json",
                headers = mapOf("Accept" to "application/json"),
                timeoutSeconds = MODELS_DEV_TIMEOUT_S,
            )
            val snapshot = withContext(Dispatchers.Default) {
                ModelsDevParser.parse(body, KEEP_PROVIDERS)
            }
            val now = nowMillis()
            // Replacing the whole state clears loading and any earlier error.
            _modelsDev.value = ModelsDevState(snapshot, CatalogSource.NETWORK, now)
            persist(MODELS_DEV_FILE) { CatalogCodec.encodeModelsDev(snapshot, now) }
            Result.success(Unit)
        } catch (ce: CancellationException) {
            _modelsDev.update { it.copy(refreshing = false) }
            throw ce
        } catch (e: Exception) {
            // The previous snapshot, source and fetchedAt stay, so the UI keeps showing older data
            // next to the error.
            _modelsDev.update { it.copy(refreshing = false, error = e.message ?: "Couldn't load models.dev") }
            Result.failure(e)
        }
    }

    /** List a provider's live models. Errors are returned and also recorded for the UI. */
    suspend fun refreshLive(
        provider: AiProviderInfo,
        baseUrl: String,
        apiKey: String,
    ): Result<Int> {
        ensureLoaded()
        return try {
            val models = lister.list(provider, baseUrl, apiKey)
            putLive(provider.id, LiveList(models, nowMillis()))
            // A successful listing clears any earlier error for this provider.
            _liveErrors.update { it - provider.id }
            Result.success(models.size)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            _liveErrors.update { it + (provider.id to (e.message ?: "Couldn't list models")) }
            Result.failure(e)
        }
    }

    suspend fun refreshRelayOptions(
        baseUrl: String,
        apiKey: String,
        modelId: String,
        mode: RouteMode,
    ): Result<LiveModelParsers.RelayModelOptions> {
        return runCatching {
            ensureLoaded()
            val options = lister.relayModelOptions(
                baseUrl = baseUrl,
                apiKey = apiKey,
                modelId = modelId,
                mode = mode,
            )
            // Calls with the same base URL, model and mode replace the earlier entry.
            val key = RelayOptionsKey.of(baseUrl, modelId, mode)
            _relayOptions.update { it + (key to options) }
            // Encodes the current map at flush time, so entries added by concurrent calls are
            // written too.
            persist(RELAY_OPTIONS_FILE) { RelayOptions.encode(_relayOptions.value) }
            options
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun forgetLive(providerId: String) {
        // Passing null removes the provider's list and rewrites the cache file.
        putLive(providerId, null)
        _liveErrors.update { it - providerId }
    }

    private suspend fun putLive(providerId: String, list: LiveList?) {
        _live.update {
            if (list == null) it - providerId else it + (providerId to list)
        }
        // Encodes the current map rather than a copy from before the update, so entries from
        // concurrent refreshes or removals are kept.
        persist(LIVE_FILE) { CatalogCodec.encodeLive(_live.value) }
    }

    /**
     * Encodes and writes [file] under [writeMutex] on [aiIoDispatcher]; the write result is
     * ignored.
     */
    private suspend fun persist(file: String, encode: () -> String) {
        writeMutex.withLock {
            withContext(aiIoDispatcher) { cache.write(file, encode()) }
        }
    }

    companion object {
        const val MODELS_DEV_FILE = "models-dev.json"
        const val LIVE_FILE = "live-models.json"
        const val RELAY_OPTIONS_FILE = "relay-options.json"
        /**
         * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
         */
        const val STALE_AFTER_MS = 24L * 60 * 60 * 1000
        const val MODELS_DEV_TIMEOUT_S = 12L

        /** models.dev ids of the built-in providers; parsing keeps only these. */
        val KEEP_PROVIDERS: Set<String> =
            BuiltInProviders.all.mapNotNull { it.modelsDevId }.toSet()
    }
}
