package codes.tashif.paisa.ai.ladder

import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.provider.AiProviderInfo
import codes.tashif.paisa.ai.provider.BaseUrlSafety
import codes.tashif.paisa.ai.provider.LlmCall
import codes.tashif.paisa.ai.provider.LlmRequest
import codes.tashif.paisa.ai.provider.ModelCaller
import codes.tashif.paisa.ai.provider.ProviderClient
import java.util.concurrent.CancellationException

/**
 * Turns a (service, request) pair into model calls through the service's ladder.
 */
class AiLadderRunner(
    private val repository: AiRepository,
    client: ProviderClient,
) {
    /** The client used to put a prepared call on the wire. */
    internal var caller: ModelCaller = client

    /**
     * Run the service's ladder, falling back down it. A request without a feature
     * is tagged with the service's id.
     */
    suspend fun run(service: AiService, request: LlmRequest): LadderResult {
        // The ladders, keys and provider reads below happen only after the repository is ready.
        repository.awaitReady()
        val rungs = repository.ladders.value.forService(service)
        // Whitespace-only features count as blank, so for example STATEMENT_IMPORT requests get
        // tagged "statement_import".
        val routed = if (request.feature.isBlank()) {
            request.copy(feature = service.id)
        } else {
            request
        }
        return LadderRunner.run(service.label, rungs, routed, ::resolve, caller)
    }

    /** Whether a [rung] is usable against the **current** key + catalog + safety. */
    fun resolve(rung: Rung): ResolvedRung {
        // Checks run in order: provider, then key, then base URL. The first failure becomes the
        // skip reason.
        val provider = repository.provider(rung.providerId)
            ?: return ResolvedRung.Skip(rung.modelId, "its provider was removed")

        val info = repository.modelInfo(provider.id, rung.modelId, rung.routeMode)
        // Falls back to the raw model id when the catalog has no entry, e.g. "m1 (ProviderName)".
        val label = "${info?.name ?: rung.modelId} (${provider.name})"

        val key = repository.key(provider.id)
            ?: return ResolvedRung.Skip(label, "no key saved for ${provider.name}")

        val base = repository.baseUrlFor(provider)
        // A rejected base URL is skipped before any LlmCall is built, so no call carrying the key
        // is made for this rung.
        if (!BaseUrlSafety.isSafe(base)) {
            return ResolvedRung.Skip(label, "base URL isn't allowed")
        }
        val call = LlmCall(
            provider = provider,
            baseUrl = base,
            apiKey = key,
            model = rung.modelId,
            thinking = rung.thinking,
            routeMode = rung.routeMode,
            modelInfo = info,
        )
        return ResolvedRung.Ready(call, label)
    }

    /**
     * Whether [service] can usefully take [request], given only free local state
     * (no network, so a dead key counts as usable).
     */
    fun canTake(service: AiService, request: LlmRequest): Boolean =
        repository.ladders.value.forService(service)
            .any { resolve(it).let { r -> r is ResolvedRung.Ready &&
                LadderRunner.inputProblem(r.call, request) == null } }

    /** Does this service have anything worth calling? */
    fun canRun(service: AiService): Boolean =
        repository.ladders.value.forService(service)
            .any { resolve(it) is ResolvedRung.Ready }

    /**
     * Checks a provider's saved key: pings [modelId] when given, otherwise
     * refreshes the provider's model list.
     */
    suspend fun testProvider(providerId: String, modelId: String? = null): Result<String> {
        repository.awaitReady()
        val provider = repository.provider(providerId)
            ?: return Result.failure(IllegalArgumentException("Unknown provider"))
        val key = repository.key(providerId)
            ?: return Result.failure(IllegalStateException("Save a key first"))

        return if (modelId != null) {
            ping(provider, repository.baseUrlFor(provider), key, modelId)
        } else {
            // On success this reports the refreshed model count, e.g. "Connected · 12 models".
            repository.refreshProviderModels(providerId).map { "Connected · $it models" }
        }
    }

    /**
     * Sends one fixed probe prompt and reports the reply, trimmed and cut to its first 80
     * characters.
     */
    suspend fun ping(
        provider: AiProviderInfo,
        baseUrl: String,
        apiKey: String,
        modelId: String,
    ): Result<String> = try {
        val call = LlmCall(
            provider = provider,
            baseUrl = baseUrl,
            apiKey = apiKey,
            model = modelId,
            modelInfo = repository.catalog.value.model(provider.id, modelId),
        )
        val probe = LlmRequest(
            system = "Reply with exactly: OK",
            prompt = "ping",
            feature = "connection_test",
        )
        Result.success("Connected · reply: ${caller.complete(call, probe).trim().take(80)}")
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of becoming a failure
        // Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
