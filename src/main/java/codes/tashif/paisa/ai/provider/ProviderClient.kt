/*
 * Sends a model call in one of several API styles and returns the parsed reply text. complete
 * checks the base URL and key, then runs completeOnce in a loop, pausing and trying again once
 * when the thrown LlmException reports itself retryable. completeOnce pairs each style's build and
 * parse around execute. execute tries directFetch first and falls back to the shared Ktor client,
 * mapping timeouts, connection errors and unsendable URLs to LlmException kinds. Redirect statuses
 * are refused on both paths, and non-2xx replies become errors in orThrow or get.
 */
package codes.tashif.paisa.ai.provider

import codes.tashif.paisa.ai.LlmException
import codes.tashif.paisa.ai.LlmFailure
import codes.tashif.paisa.ai.json.JSONException
import codes.tashif.paisa.ai.json.JSONObject

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLParserException
import io.ktor.http.content.TextContent
import io.ktor.http.withCharset

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Sends model calls for each [ApiStyle] over Ktor, retrying retryable
 * failures once.
 */
class ProviderClient : ModelCaller {

    /**
     * Internal and mutable so code in the same module can replace the client; the default comes
     * from client(), so redirects are off and non-2xx replies return normally.
     */
    internal var http: HttpClient = client(aiHttpEngine())

    override suspend fun complete(call: LlmCall, request: LlmRequest): String {
        BaseUrlSafety.check(call.baseUrl)
        if (call.apiKey.isBlank()) throw LlmException("No key saved for ${call.provider.name}")
        // Counts retries, not tries: with MAX_RETRIES = 1, a retryable first failure sets attempt
        // to 1 and waits 1.5 s, and a second failure is thrown because 1 >= 1, giving at most two
        // tries.
        var attempt = 0
        while (true) {
            try {
                return completeOnce(call, request)
            } catch (e: LlmException) {
                // Non-retryable failures, such as the config and HTTP errors built in this class,
                // leave at once unless the exception marks them retryable.
                if (!e.retryable || attempt >= MAX_RETRIES) throw e
                attempt++
                delay(RETRY_DELAY_MS)
            }
        }
    }

    private suspend fun completeOnce(call: LlmCall, request: LlmRequest): String =
        when (call.style) {
            ApiStyle.OPENAI -> {
                var reply = execute(OpenAiStyle.build(call, request))
                // When JSON mode was asked for and the server's non-2xx reply shows it refuses
                // that mode, the request is sent once more with JSON mode off. The second reply
                // replaces the first, so its status decides the outcome.
                if (request.json && !reply.ok && OpenAiStyle.rejectsJsonMode(reply.status, reply.body)) {
                    reply = execute(OpenAiStyle.build(call, request, false))
                }
                OpenAiStyle.parse(reply.orThrow(call))
            }
            ApiStyle.ANTHROPIC -> AnthropicStyle.parse(execute(AnthropicStyle.build(call, request)).orThrow(call))
            ApiStyle.GEMINI -> GeminiStyle.parse(execute(GeminiStyle.build(call, request)).orThrow(call))
            ApiStyle.RELAYROOM -> RelayRoomStyle.parse(execute(RelayRoomStyle.build(call, request)).orThrow(call))
        }

    /** GETs [url] and returns the body; throws [LlmException] on a non-2xx reply. */
    suspend fun get(url: String, headers: Map<String, String>, timeoutSeconds: Long? = null): String {
        val reply = execute(HttpSpec(url, headers), timeoutSeconds)
        // Same error wording as orThrow for non-RelayRoom styles, but get never retries.
        if (!reply.ok) throw LlmException("HTTP ${reply.status}: ${errorText(reply.body)}", LlmFailure.HTTP, reply.status)
        return reply.body
    }

    private fun Reply.orThrow(call: LlmCall): String {
        if (!ok) {
            // RelayRoom has its own error wording; other styles get "HTTP <status>: <text>".
            val message = if (call.style == ApiStyle.RELAYROOM) RelayRoomStyle.errorMessage(status, body)
            else "HTTP $status: ${errorText(body)}"
            throw LlmException(message, LlmFailure.HTTP, status)
        }
        return body
    }

    private suspend fun execute(spec: HttpSpec, timeoutSeconds: Long? = null): Reply {
        // Try the platform's direct fetch first; a null reply falls back to Ktor.
        val body = spec.body?.toString()
        // Both paths share one default: a null timeoutSeconds becomes 180 s.
        val bridged = directFetch(spec.url, spec.headers, body, timeoutSeconds ?: CALL_TIMEOUT_SECONDS)
        if (bridged != null) {
            // Direct replies get the same redirect check as Ktor replies, so neither path hands a
            // 3xx back as a normal reply.
            checkRedirect(bridged.status)
            return Reply(bridged.status, bridged.body)
        }
        val response: HttpResponse = try {
            send(spec, timeoutSeconds ?: CALL_TIMEOUT_SECONDS)
        } catch (e: CancellationException) {
            // Rethrown before the IOException and catch-all branches so coroutine cancellation is
            // never reported as a network or timeout failure.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            throw LlmException("timed out", LlmFailure.TIMEOUT, cause = e)
        } catch (e: ConnectTimeoutException) {
            throw LlmException("timed out", LlmFailure.TIMEOUT, cause = e)
        } catch (e: SocketTimeoutException) {
            throw LlmException("timed out", LlmFailure.TIMEOUT, cause = e)
        } catch (e: IOException) {
            // An IOException counts as TIMEOUT only when isPlatformTimeout says so; any other
            // becomes a NETWORK failure.
            if (e.isPlatformTimeout()) throw LlmException("timed out", LlmFailure.TIMEOUT, cause = e)
            throw networkError(e)
        } catch (e: IllegalArgumentException) {
            // Ktor rejects request URLs/headers with invalid characters.
            throw LlmException("the URL or key has characters that can't be sent", LlmFailure.CONFIG)
        } catch (e: URLParserException) {
            throw LlmException("the URL or key has characters that can't be sent", LlmFailure.CONFIG)
        } catch (e: Exception) {
            // Some platform network errors arrive as other exception types.
            if (e.isPlatformNetworkError()) throw networkError(e)
            // Exceptions that are not recognised network errors pass through unchanged.
            throw e
        }
        val status = response.status.value
        // Checked before the body is read, so a redirect response's body is never read.
        checkRedirect(status)
        val text = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            throw LlmException("timed out", LlmFailure.TIMEOUT, cause = e)
        } catch (e: SocketTimeoutException) {
            throw LlmException("timed out", LlmFailure.TIMEOUT, cause = e)
        } catch (e: IOException) {
            if (e.isPlatformTimeout()) throw LlmException("timed out", LlmFailure.TIMEOUT, cause = e)
            throw networkError(e)
        }
        return Reply(status, text)
    }

    /**
     * Redirects are never followed, so any 3xx (or a missing status) is
     * reported as an error for the user to fix in the base URL.
     */
    private fun checkRedirect(status: Int) {
        // Example: 302 and 0 throw, while 200 and 404 pass here and are judged later by ok.
        if ((status in 300..399) || status == 0) {
            throw LlmException(
                "the server redirected to another address (HTTP $status). " +
                    "Paisa doesn't follow redirects with your key. " +
                    "Check the base URL",
                LlmFailure.HTTP, status,
            )
        }
    }

    private suspend fun send(spec: HttpSpec, timeoutSeconds: Long): HttpResponse {
        fun HttpRequestBuilder.fill() {
            // Seconds become milliseconds, e.g. the default 180 gives 180000.
            timeout { requestTimeoutMillis = timeoutSeconds * 1000 }
            // Content-Type is owned by the TextContent body — never also set
            // as a raw header.
            spec.headers.forEach { (name, value) ->
                if (!name.equals(HttpHeaders.ContentType, ignoreCase = true)) header(name, value)
            }
            // The body is sent as its toString() text, labelled as JSON in UTF-8.
            spec.body?.let { setBody(TextContent(it.toString(), JSON_UTF8)) }
        }
        // Explicit verb so a missing body is a real GET, never a POST in disguise.
        return if (spec.body != null) {
            http.post { url(spec.url); fill() }
        } else {
            http.get(spec.url) { fill() }
        }
    }

    /**
     * Uses the exception's message, or its class name when the message is null, e.g. "couldn't
     * connect (UnknownHostException)".
     */
    private fun networkError(e: Throwable): LlmException =
        LlmException(
            "couldn't connect (${e.message ?: e::class.simpleName})",
            LlmFailure.NETWORK, cause = e,
        )

    class Reply(val status: Int, val body: String) {
        // Only 200–299 count as success; 204 is ok, while 199 and 300 are not.
        val ok get() = status in 200..299
    }

    companion object {
        // Per-call timeout used when the caller gives none.
        private const val CALL_TIMEOUT_SECONDS = 180L
        const val MAX_RETRIES = 1
        private const val RETRY_DELAY_MS = 1_500L
        private val JSON_UTF8 = ContentType.Application.Json.withCharset(Charsets.UTF_8)

        // Single owner of HttpClient construction: no auto-redirect (keys
        // must never follow to a new host) and non-2xx replies don't throw.
        internal fun client(engine: HttpClientEngine): HttpClient = HttpClient(engine) {
            followRedirects = false
            expectSuccess = false
            install(HttpTimeout)
        }

        /**
         * Prefers error.message, then a top-level message, then the raw body, each cut to 400
         * characters. Example: {"error":{"message":"bad key"}} gives "bad key". A body that does
         * not parse as a JSON object is just truncated.
         */
        fun errorText(body: String): String {
            return try {
                val json = JSONObject(body)
                // Blank nested messages are skipped so the top-level message or the raw body can
                // be used instead.
                val nested = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                val err = nested
                    ?: json.optString("message").takeIf { it.isNotBlank() }
                (err ?: body).take(400)
            } catch (_: JSONException) {
                body.take(400)
            }
        }
    }
}
