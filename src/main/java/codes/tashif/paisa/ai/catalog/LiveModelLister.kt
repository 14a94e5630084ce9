/*
 * Fetches a provider's model list with HTTP GETs through ProviderClient, choosing the URL, headers
 * and parser from the provider's ApiStyle. Anthropic and Gemini responses go through paged, which
 * follows a cursor that the parser returns. Relay Room fans out into an alias request plus one
 * catalog request per provider, run concurrently. Every URL is built from the value returned by
 * BaseUrlSafety.check, and every request uses the same timeout.
 */
package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.provider.AiProviderInfo
import codes.tashif.paisa.ai.provider.AnthropicStyle
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.BaseUrlSafety
import codes.tashif.paisa.ai.provider.GeminiStyle
import codes.tashif.paisa.ai.provider.OpenAiStyle
import codes.tashif.paisa.ai.provider.ProviderClient
import codes.tashif.paisa.ai.provider.RelayRoomStyle
import codes.tashif.paisa.ai.provider.RouteMode

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fetches the model catalog over the network. Each provider family
 * has its own dialect, driven by [ApiStyle]. Responses are parsed by
 * [LiveModelParsers]. The Base URL is checked through [BaseUrlSafety]
 * before any request is made.
 */
class LiveModelLister(private val client: ProviderClient) {

    suspend fun list(
        provider: AiProviderInfo,
        baseUrl: String,
        apiKey: String,
    ): List<ModelInfo> {
        // This check runs before any request. Its return value, not the raw baseUrl, is the base
        // for every URL below.
        val base = BaseUrlSafety.check(baseUrl)
        return when (provider.style) {
            ApiStyle.OPENAI -> LiveModelParsers.openAi(
                get(OpenAiStyle.modelsUrl(base), OpenAiStyle.headers(apiKey)),
            )
            ApiStyle.ANTHROPIC -> paged { cursor ->
                val url = buildString {
                    append(AnthropicStyle.modelsUrl(base))
                    // With a limit of 1000 and MAX_PAGES of 5, one listing makes at most five
                    // requests.
                    append("?limit=1000")
                    // The cursor is form-encoded so that a token containing reserved characters
                    // cannot break the query string.
                    if (cursor != null) append("&after_id=").append(cursor.encode())
                }
                LiveModelParsers.anthropic(get(url, AnthropicStyle.headers(apiKey)))
            }
            ApiStyle.GEMINI -> paged { cursor ->
                val url = buildString {
                    append(GeminiStyle.modelsUrl(base))
                    // The first request carries no page token; each later one passes the token
                    // taken from the previous parse.
                    if (cursor != null) append("&pageToken=").append(cursor.encode())
                }
                LiveModelParsers.gemini(get(url, GeminiStyle.headers(apiKey)))
            }
            ApiStyle.RELAYROOM -> relayRoom(base, apiKey)
        }
    }

    /**
     * Lists Relay Room aliases and every provider's catalog concurrently.
     * A failing alias or catalog request contributes no models instead of failing the whole list.
     */
    private suspend fun relayRoom(base: String, apiKey: String): List<ModelInfo> = coroutineScope {
        val relayHeaders = RelayRoomStyle.headers(apiKey)
        // Aliases are fetched at the same time as the provider list and the catalogs, and any
        // failure here becomes an empty list.
        val aliases = async {
            runCatching {
                LiveModelParsers.relayAliases(
                    get(RelayRoomStyle.url(base, "models"), relayHeaders),
                )
            }.getOrDefault(emptyList())
        }
        // Unlike the alias and catalog requests, this one is not wrapped in runCatching, so its
        // failure ends the whole coroutineScope and cancels the pending alias fetch.
        val providers = LiveModelParsers.relayProviders(
            get(RelayRoomStyle.url(base, "providers"), relayHeaders),
        )
        // One async catalog request is made per provider, and each passes that provider's modes to
        // the parser.
        val catalogs = providers.map { (id, modes) ->
            async {
                runCatching {
                    LiveModelParsers.relayCatalog(
                        provider = id,
                        text = get(
                            RelayRoomStyle.url(base, "catalog/models?provider=${id.encode()}"),
                            relayHeaders,
                        ),
                        providerModes = modes,
                    )
                }.getOrDefault(emptyList())
            }
        }
        // Aliases come first in the result, followed by the catalogs in provider-list order.
        aliases.await() + catalogs.awaitAll().flatten()
    }

    /** Resolve one model's options through Relay Room `/model-options`. */
    suspend fun relayModelOptions(
        baseUrl: String,
        apiKey: String,
        modelId: String,
        mode: RouteMode,
    ): LiveModelParsers.RelayModelOptions {
        val base = BaseUrlSafety.check(baseUrl)
        val (providerId, remoteModel) = RelayRoomStyle.target(modelId)
        val query = buildString {
            // Example: providerId "p" and remoteModel "a b" with a non-AUTO mode give
            // "provider=p&model=a+b&mode=" followed by the mode's wire value. Without a provider,
            // the query starts at model=.
            if (providerId != null) append("provider=").append(providerId.encode()).append('&')
            append("model=").append(remoteModel.encode())
            // AUTO sends no mode parameter at all.
            if (mode != RouteMode.AUTO) append("&mode=").append(mode.wire)
        }
        val body = get(
            url = RelayRoomStyle.url(base, "model-options?$query"),
            headers = RelayRoomStyle.headers(apiKey),
        )
        return LiveModelParsers.relayModelOptions(body)
    }

    /** Follows the page cursor for at most [MAX_PAGES] pages. */
    private suspend fun paged(
        page: suspend (cursor: String?) -> Pair<List<ModelInfo>, String?>,
    ): List<ModelInfo> {
        val out = mutableListOf<ModelInfo>()
        var cursor: String? = null
        // Stops at the first page that has no next cursor. If a cursor is still present after
        // MAX_PAGES pages, the models gathered so far are returned and no more requests are made.
        repeat(MAX_PAGES) {
            val (models, next) = page(cursor)
            out += models
            if (next == null) return out
            cursor = next
        }
        return out
    }

    /**
     * Every request goes through client.get with the shared TIMEOUT_SECONDS.
     */
    private suspend fun get(url: String, headers: Map<String, String>): String =
        client.get(url, headers, TIMEOUT_SECONDS)

    private fun String.encode(): String = formEncode(this)

    private companion object {
        const val TIMEOUT_SECONDS = 20L
        const val MAX_PAGES = 5
    }
}
