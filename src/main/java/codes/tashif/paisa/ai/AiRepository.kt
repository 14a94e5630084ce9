/*
 * Acts as the single entry point for AI provider settings, API keys and the model catalog, built
 * over a key store, a config store and a catalog source. A startup coroutine runs the legacy
 * migration and then the catalog load, and `ready` lets refresh calls wait for that step. The
 * catalog, provider-status and ladder views are StateFlows shared eagerly; each is recomputed from
 * its sources whenever they emit, and provider status also depends on the merged catalog.
 * Mutations pass a read-modify-write lambda to `configStore.update`, and refreshes fetch
 * models.dev and keyed providers' live lists concurrently.
 */
package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.catalog.CatalogMerge
import codes.tashif.paisa.ai.catalog.LiveModelParsers
import codes.tashif.paisa.ai.catalog.ModelCatalog
import codes.tashif.paisa.ai.catalog.ModelInfo
import codes.tashif.paisa.ai.catalog.RelayOptions
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.LadderConfig
import codes.tashif.paisa.ai.ladder.LadderState
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.ai.ladder.ServiceLadder
import codes.tashif.paisa.ai.provider.AiProviderInfo
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.BaseUrlSafety
import codes.tashif.paisa.ai.provider.CustomProvider
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel
import codes.tashif.paisa.ai.store.AiConfig
import codes.tashif.paisa.ai.store.AiConfigStore
import codes.tashif.paisa.ai.store.AiKeyStore
import codes.tashif.paisa.ai.store.LegacyMigrator
import codes.tashif.paisa.ai.store.ProviderResolution
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AiRepository(
    private val keys: AiKeyStore,
    private val configStore: AiConfigStore,
    private val catalogSource: ModelCatalog,
    private val legacyMigrator: LegacyMigrator,
) {
    /**
     * The SupervisorJob keeps a failure in one child coroutine, such as the startup job, from
     * cancelling the eagerly shared flows running in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Completes once the legacy migration and the catalog load have run, even if they failed. */
    private val ready = CompletableDeferred<Unit>()

    init {
        // Migrate legacy settings first, then load the catalog.
        scope.launch {
            // The finally block completes `ready` even when the migration or the load throws, so
            // `awaitReady` callers do not suspend forever; the catalog load only starts after the
            // migration returns.
            try {
                legacyMigrator.run()
                catalogSource.ensureLoaded()
            } finally {
                ready.complete(Unit)
            }
        }
    }

    /** Suspends until the startup migration and catalog load have finished. */
    suspend fun awaitReady() = ready.await()

    val config: StateFlow<AiConfig> = configStore.config

    val keyIds: StateFlow<Set<String>> = keys.withKeys

    /**
     * For each resolved provider, the models.dev snapshot, the live list and manual models are
     * merged. The "relayroom" provider then gets relay options overlaid using the endpoint
     * resolved against the same `cfg`. The initial value is an empty CatalogState until the first
     * combine runs.
     */
    val catalog: StateFlow<CatalogState> = combine(
        configStore.config,
        catalogSource.modelsDev,
        catalogSource.live,
        catalogSource.relayOptions,
    ) { cfg, md, live, relayOptions ->
        CatalogState(
            ProviderResolution.all(cfg).associate { p ->
                p.id to CatalogMerge.modelsFor(
                    p,
                    md.snapshot,
                    live[p.id],
                    cfg.manualModels[p.id].orEmpty(),
                ).let { merged ->
                    if (p.id == "relayroom") RelayOptions.overlay(merged, baseUrlFor(p, cfg), relayOptions) else merged
                }
            },
            md.source,
            md.fetchedAt,
            md.error,
            md.refreshing,
        )
    }.stateIn(scope, SharingStarted.Eagerly, CatalogState())

    /**
     * Model counts come from the merged `catalog` flow, so a provider with no catalog entry
     * reports 0. Live fetch time and error are null when nothing was fetched or no error was
     * recorded.
     */
    val providers: StateFlow<List<ProviderStatus>> = combine(
        configStore.config, keys.withKeys, catalog, catalogSource.live, catalogSource.liveErrors,
    ) { cfg, keyIds, cat, live, liveErrors ->
        ProviderResolution.all(cfg).map { p ->
            ProviderStatus(
                p,
                p.id in keyIds,
                baseUrlFor(p, cfg),
                cat.models[p.id]?.size ?: 0,
                live[p.id]?.fetchedAt,
                liveErrors[p.id],
            )
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * The initial value is computed synchronously from the current config, so the first read
     * already reflects saved ladders.
     */
    val ladders: StateFlow<LadderState> = config.map { ladderState(it) }
        .stateIn(scope, SharingStarted.Eagerly, ladderState(config.value))

    private fun ladderState(cfg: AiConfig) = LadderState(
        cfg.defaultLadder,
        AiService.entries.map { s ->
            val own = cfg.serviceLadders[s]
            // A null `own` marks a service without an override, and its effective ladder falls
            // back to the default ladder.
            ServiceLadder(s, own, own ?: cfg.defaultLadder)
        },
    )

    fun key(providerId: String) = keys.key(providerId)

    fun provider(id: String) = ProviderResolution.find(config.value, id)

    /** The endpoint a provider resolves to against a given config. */
    fun baseUrlFor(provider: AiProviderInfo, config: AiConfig = this.config.value): String {
        // The models.dev API endpoint is looked up only when the provider has a models.dev id
        // present in the current snapshot; otherwise null is passed on.
        val api = provider.modelsDevId?.let { catalogSource.modelsDev.value.snapshot.providers[it]?.api }
        return ProviderResolution.baseUrl(provider, config, api)
    }

    // ---- mutations ----

    suspend fun saveKey(providerId: String, key: String) = keys.save(providerId, key)

    suspend fun removeKey(providerId: String) {
        keys.remove(providerId)
        // Dropping the live model list means models fetched with the removed key stop appearing in
        // the merged catalog.
        catalogSource.forgetLive(providerId)
    }

    suspend fun setBaseUrl(providerId: String, url: String?) {
        // Null or blank input clears the override; anything else is normalized and passed through
        // `BaseUrlSafety.check` before it is stored.
        val cleaned = url?.takeIf { it.isNotBlank() }?.let { BaseUrlSafety.check(ProviderResolution.normalize(it)) }
        configStore.update { c ->
            val isCustom = c.customProviders.any { it.id == providerId }
            c.copy(
                // a custom provider's endpoint lives on the record itself
                customProviders = c.customProviders.map {
                    // A custom provider's new URL is written onto its record, and its `baseUrls`
                    // entry is always removed. A null `cleaned` leaves the record's URL as it was.
                    if (it.id == providerId && cleaned != null) it.copy(baseUrl = cleaned) else it
                },
                baseUrls = when {
                    cleaned != null && !isCustom -> c.baseUrls + (providerId to cleaned)
                    else -> c.baseUrls - providerId
                },
            )
        }
    }

    suspend fun addCustomProvider(name: String, style: ApiStyle, baseUrl: String): AiProviderInfo {
        // Throws IllegalArgumentException for styles outside `ApiStyle.customStyles`.
        require(style in ApiStyle.customStyles) { "Pick OpenAI, Anthropic or Gemini style" }
        val cleaned = BaseUrlSafety.check(ProviderResolution.normalize(baseUrl))
        // A blank or whitespace-only name becomes "Custom".
        val cleanName = name.trim().ifEmpty { "Custom" }
        var created: CustomProvider? = null
        configStore.update { c ->
            val id = ProviderResolution.newCustomId(cleanName, c.customProviders.mapTo(HashSet()) { it.id })
            val provider = CustomProvider(id, cleanName, style, cleaned)
            created = provider
            c.copy(customProviders = c.customProviders + provider)
        }
        // `created` is assigned inside the update lambda, so this depends on `update` having
        // invoked it.
        return created!!.toInfo()
    }

    suspend fun deleteCustomProvider(id: String) {
        // An unknown id leaves the config unchanged, but the key removal below still runs.
        configStore.update { c ->
            if (c.customProviders.none { it.id == id }) return@update c
            c.copy(
                customProviders = c.customProviders.filterNot { it.id == id },
                baseUrls = c.baseUrls - id,
                manualModels = c.manualModels - id,
                defaultLadder = c.defaultLadder.filterNot { it.providerId == id },
                serviceLadders = c.serviceLadders.mapValues { it.value.filterNot { r -> r.providerId == id } }
                    .filterValues { it.isNotEmpty() },
            )
        }
        removeKey(id)
    }

    suspend fun addModel(providerId: String, modelId: String) {
        val v = modelId.trim()
        // Ids that are empty after trimming are ignored.
        if (v.isEmpty()) return
        configStore.update { c ->
            val cur = c.manualModels[providerId].orEmpty()
            // Adding an id already in the list returns the config unchanged, so no duplicates are
            // stored.
            if (v in cur) c else c.copy(manualModels = c.manualModels + (providerId to cur + v))
        }
    }

    suspend fun removeModel(providerId: String, modelId: String) {
        configStore.update { c ->
            val next = (c.manualModels[providerId].orEmpty() - modelId)
            // Removing the last model deletes the provider's entry instead of storing an empty
            // list.
            c.copy(manualModels = if (next.isEmpty()) c.manualModels - providerId else c.manualModels + (providerId to next))
        }
    }

    /** Read-modify-write a ladder through the config store; returns the resulting rungs. */
    suspend fun editLadder(service: AiService?, change: (List<Rung>) -> List<Rung>): List<Rung> {
        var result: List<Rung> = emptyList()
        // The returned rungs are read from the config that `LadderConfig.edit` produced, not from
        // the change lambda's output.
        configStore.update { c ->
            LadderConfig.edit(c, service, change).also { result = LadderConfig.rungs(it, service) }
        }
        return result
    }

    suspend fun setLadder(service: AiService, rungs: List<Rung>) {
        editLadder(service) { rungs }
    }

    suspend fun addRung(service: AiService?, rung: Rung) {
        editLadder(service) { it + rung }
    }

    suspend fun useDefaultLadder(service: AiService) {
        // Writes an empty rung list for the service.
        editLadder(service) { emptyList() }
    }

    /** The catalog entry for a model; relay models get their route-mode options applied. */
    fun modelInfo(providerId: String, modelId: String, mode: RouteMode = RouteMode.AUTO): ModelInfo? {
        val model = catalog.value.model(providerId, modelId)
        // For the relay provider, `forMode` receives the catalog model, which may be null, along
        // with the id, endpoint, route mode and cached relay options. If the provider does not
        // resolve, the plain catalog entry is returned.
        if (providerId == "relayroom") {
            provider(providerId)?.let {
                return RelayOptions.forMode(model, modelId, baseUrlFor(it), mode, catalogSource.relayOptions.value)
            }
        }
        return model
    }

    /** Thinking levels the model offers for its provider's API style. */
    fun thinkingChoices(providerId: String, modelId: String, mode: RouteMode = RouteMode.AUTO): List<ThinkingLevel> {
        // An unknown provider or an unknown model yields an empty list.
        val style = provider(providerId)?.style ?: return emptyList()
        return modelInfo(providerId, modelId, mode)?.thinkingChoices(style) ?: emptyList()
    }

    // ---- refresh ----

    suspend fun refreshCatalog(): Result<Unit> = coroutineScope {
        // Waiting for startup keeps a refresh from running before the migration and initial load
        // finish.
        awaitReady()
        // models.dev and every provider with a saved key, concurrently
        val dev = async { catalogSource.refreshModelsDev() }
        // Only providers with a saved key are fetched; each provider's Result is discarded. With
        // three keyed providers, four requests run at once, and the returned Result is the
        // models.dev one.
        ProviderResolution.all(config.value).filter { keys.hasKey(it.id) }
            .map { async { refreshProviderModels(it.id) } }
            .awaitAll()
        dev.await()
    }

    suspend fun refreshIfStale() {
        awaitReady()
        // Skipped entirely when no key is saved, even if the catalog is stale.
        if (keys.withKeys.value.isNotEmpty() && catalogSource.isStale()) refreshCatalog()
    }

    suspend fun refreshProviderModels(providerId: String): Result<Int> {
        // Missing providers and missing keys are reported as failed Results rather than thrown.
        val provider = provider(providerId) ?: return Result.failure(IllegalArgumentException("Unknown provider"))
        val key = keys.key(providerId) ?: return Result.failure(IllegalStateException("No key saved"))
        return catalogSource.refreshLive(provider, baseUrlFor(provider), key)
    }

    suspend fun refreshRelayModelOptions(modelId: String, mode: RouteMode): Result<LiveModelParsers.RelayModelOptions?> {
        val provider = provider("relayroom")!!
        val key = keys.key(provider.id) ?: return Result.failure(IllegalStateException("No key saved"))
        return catalogSource.refreshRelayOptions(baseUrlFor(provider), key, modelId, mode)
    }
}
