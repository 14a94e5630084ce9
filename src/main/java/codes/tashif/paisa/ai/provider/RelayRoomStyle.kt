package codes.tashif.paisa.ai.provider

import codes.tashif.paisa.ai.LlmException
import codes.tashif.paisa.ai.LlmFailure
import codes.tashif.paisa.ai.catalog.ModelInfo
import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject

/**
 * Request/response shaping for **RelayRoom**'s `generate` endpoint. Callers send
 * compact `provider/model` refs, which are split into `provider` and `model` fields.
 *
 * Kept as pure JSON-in/JSON-out helpers — no HTTP — so the provider class stays
 * a thin transport.
 */
internal object RelayRoomStyle {

    /** `<base>/<path>` — any leading slash on [path] is dropped. */
    fun url(base: String, path: String) = "$base/${path.trimStart('/')}"

    /** Auth, JSON content negotiation and the `X-Client` tag sent on every request. */
    fun headers(apiKey: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $apiKey",
        "Accept" to "application/json",
        "Content-Type" to "application/json",
        "X-Client" to "paisa",
    )

    /**
     * Split a model ref `provider/model` into `(provider, model)`.
     * A bare id with no slash (or a leading slash) passes through with
     * `provider = null`.
     */
    fun target(id: String): Pair<String?, String> {
        val slash = id.indexOf('/')
        // Only the first slash splits, so "a/b/c" gives ("a", "b/c"). Index 0 (a leading slash) or
        // -1 (no slash) keeps the whole id, so "/x" stays (null, "/x").
        if (slash <= 0) return null to id
        return id.substring(0, slash) to id.substring(slash + 1)
    }

    /** Assemble the JSON body for one call. */
    fun build(call: LlmCall, request: LlmRequest): HttpSpec {
        val (provider, model) = target(call.model)
        val body = JSONObject()
        if (provider != null) body.put("provider", provider)
        body.put("model", model)
        // Only send `mode` when the user explicitly picked one.
        if (call.routeMode != RouteMode.AUTO) body.put("mode", call.routeMode.wire)

        body.put("system", request.system)
        body.put("prompt", request.prompt)

        val attachments = JSONArray()
        request.image?.let { img ->
            attachments.put(
                JSONObject()
                    .put("kind", "image")
                    .put("mime_type", img.mimeType)
                    // Full data URL form.
                    .put("data", "data:${img.mimeType};base64,${img.base64Data}"),
            )
        }
        // Native PDF document part.
        request.pdf?.let { pdf ->
            val part = JSONObject()
                .put("kind", "pdf")
                .put("mime_type", "application/pdf")
            // The name is sent only when the PDF has one.
            pdf.name?.let { part.put("name", it) }
            part.put("data", "data:application/pdf;base64,${pdf.base64Data}")
            attachments.put(part)
        }
        // Native audio part.
        request.audio?.let { audio ->
            attachments.put(
                JSONObject()
                    .put("kind", "audio")
                    .put("mime_type", audio.mimeType)
                    // Synthesize a filename from the codec container.
                    .put("name", "voice-note.${audio.format}")
                    .put("data", "data:${audio.mimeType};base64,${audio.base64Data}"),
            )
        }
        // Parts go in image, pdf, audio order, and the field is left out when none are present.
        if (attachments.length() > 0) body.put("attachments", attachments)

        call.thinking?.let { level ->
            val config = reasoningConfig(level, call.modelInfo)
            body.put("config", config)
        }

        // The output block is always sent, so free text stays explicit.
        val output = JSONObject().put("format", if (request.json) "json" else "text")
        body.put("output", output)

        // parse reads one complete body, so streaming stays off.
        body.put("stream", false)

        // Attribution tags (app, plus the feature id when known).
        val tags = JSONObject().put("app", "paisa")
        // A blank feature id is left out instead of sent empty.
        if (request.feature.isNotBlank()) tags.put("feature", request.feature)
        body.put("tags", tags)

        return HttpSpec(url(call.base, "generate"), headers(call.apiKey), body)
    }

    /**
     * Shape the reasoning slot with one key per call:
     *
     * - NONE on a model that lists NONE → `reasoning_enabled: false`.
     * - NONE on a budget-controlled model whose budget floor is 0 → `reasoning_budget_tokens: 0`.
     * - level in the model's `reasoningLevels` → `reasoning`.
     * - otherwise, a budget-controlled model → `reasoning_budget_tokens`.
     * - anything else → `reasoning` at the level's wire value.
     */
    fun reasoningConfig(level: ThinkingLevel, info: ModelInfo?): JSONObject {
        // A null info gives empty levels and no budget, so every level ends in the final
        // `reasoning` branch.
        val levels = info?.reasoningLevels.orEmpty()
        val config = JSONObject()
        val inCatalog = level in levels
        when {
            // The two NONE branches come first so an explicit off beats any level or budget
            // mapping. NONE on a budget model whose floor is above 0 reaches the budget branch
            // below.
            level == ThinkingLevel.NONE && ThinkingLevel.NONE in levels -> {
                config.put("reasoning_enabled", false)
            }
            level == ThinkingLevel.NONE &&
                info != null &&
                info.budgetThinking &&
                info.budgetMin == 0 -> {
                config.put("reasoning_budget_tokens", 0)
            }
            // A level the model lists is sent by name even when the model is also
            // budget-controlled.
            inCatalog -> config.put("reasoning", level.wire)
            info != null && info.budgetThinking -> config.put("reasoning_budget_tokens", budgetFor(level, info))
            else -> config.put("reasoning", level.wire)
        }
        return config
    }

    /**
     * Level → `reasoning_budget_tokens`. With a known budget ceiling the level
     * picks a fraction of it; without one a fixed table is used
     * (none 0 · minimal 1k · low 4k · medium 8k · high 16k · xhigh 24k · max 32k).
     * The result is clamped into the model's budget range.
     */
    internal fun budgetFor(level: ThinkingLevel, info: ModelInfo): Int {
        val lo = info.budgetMin
        val hi = info.budgetMax
        // With a ceiling, e.g. hi = 32000: LOW gives 8000. MINIMAL with hi = 8000 gives 800,
        // raised to 1024. With hi = 512 the floor is 512. NONE also lands on that floor, not 0.
        val proposed = if (hi != null && hi > 0) {
            val fraction = when (level) {
                ThinkingLevel.NONE -> 0.0
                ThinkingLevel.MINIMAL -> 0.10
                ThinkingLevel.LOW -> 0.25
                ThinkingLevel.MEDIUM -> 0.50
                ThinkingLevel.HIGH -> 0.75
                ThinkingLevel.XHIGH -> 0.90
                ThinkingLevel.MAX -> 1.0
            }
            // Never propose below 1024, unless the ceiling itself is lower.
            (hi * fraction).toInt().coerceAtLeast(minOf(1024, hi))
        } else {
            when (level) {
                ThinkingLevel.NONE -> 0
                ThinkingLevel.MINIMAL -> 1024
                ThinkingLevel.LOW -> 4096
                ThinkingLevel.MEDIUM -> 8192
                ThinkingLevel.HIGH -> 16384
                ThinkingLevel.XHIGH -> 24576
                ThinkingLevel.MAX -> 32768
            }
        }
        // coerceIn requires budgetMin <= budgetMax and throws IllegalArgumentException otherwise.
        // Without a ceiling only the floor applies, e.g. MAX with lo = 40000 gives 40000.
        return when {
            hi != null && hi > 0 -> proposed.coerceIn(lo ?: 0, hi)
            else -> proposed.coerceAtLeast(lo ?: 0)
        }
    }

    /**
     * Extract the reply from a response body: the `output.json` value when present,
     * otherwise `output.text`.
     */
    fun parse(text: String): String {
        // A body without an `output` object is a failure of kind EMPTY.
        val output = JSONObject(text).optJSONObject("output")
            ?: throw LlmException("RelayRoom sent no output", LlmFailure.EMPTY)
        val json = output.opt("json")
        // An explicit JSON null counts as absent, so "null" is never returned as the reply. Any
        // other json value is re-serialized to a string.
        if (json != null && json != JSONObject.NULL) return json.toString()
        // A missing text field yields an empty reply rather than an error.
        return output.optString("text", "")
    }

    /**
     * Readable message from an error envelope (`{"error":{"type":…,"message":…}}`),
     * falling back to a status stamp. A 401 always means the gateway key was rejected.
     */
    fun errorMessage(status: Int, body: String): String {
        // Checked before parsing, so a 401 body's own message is never shown.
        if (status == 401) {
            return "RelayRoom rejected the gateway key. Paste a key from the console under API keys."
        }
        // A non-JSON body or a missing `error` object leaves err null, so the reply falls back to
        // the status stamp.
        val err = runCatching { JSONObject(body).optJSONObject("error") }.getOrNull()
        val type = err?.optString("type")?.takeIf { it.isNotBlank() }
        val detail = err?.optString("message")?.takeIf { it.isNotBlank() } ?: "RelayRoom returned $status"
        // A null or unlisted type finds no hint and returns the detail alone. A known type
        // prefixes its hint, e.g. "Pick another one. (…)".
        return ERROR_HINTS[type]?.let { "$it ($detail)" } ?: detail
    }

    /**
     * Known error types → readable hints. Unknown types fall back to the raw
     * `message` field.
     */
    private val ERROR_HINTS = mapOf(
        "mode_not_supported" to "That provider has no route for the chosen mode. Switch the model to Auto.",
        "mode_not_permitted" to "Your gateway key isn't allowed that mode. Switch the model to Auto.",
        "provider_blocked" to "Your gateway key is blocked from that provider.",
        "model_not_found" to "RelayRoom has no live route for that model. Pick another one.",
        "model_not_routed" to "RelayRoom has no live route for that model. Pick another one.",
        "provider_not_found" to "RelayRoom doesn't know that provider.",
        "alias_unavailable" to "None of the alias's steps can serve your gateway key right now.",
    )
}
