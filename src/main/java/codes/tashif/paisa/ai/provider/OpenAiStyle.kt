package codes.tashif.paisa.ai.provider

import codes.tashif.paisa.ai.LlmAudio
import codes.tashif.paisa.ai.LlmException
import codes.tashif.paisa.ai.LlmFailure
import codes.tashif.paisa.ai.LlmImage
import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject

/**
 * Builds and parses OpenAI-wire chat-completions requests for openai-compatible endpoints,
 * varying only the base URL and model id.
 */
object OpenAiStyle {
    /**
     * A base that already ends in the chat path is used as is, so the path is never appended
     * twice.
     */
    fun chatUrl(base: String): String =
        if (base.endsWith("/chat/completions")) base else "$base/chat/completions"

    /**
     * Strips the chat path first, so a full endpoint URL still gives its sibling /models URL.
     */
    fun modelsUrl(base: String): String =
        "${base.removeSuffix("/chat/completions")}/models"

    fun headers(apiKey: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $apiKey",
        "Content-Type" to "application/json",
    )

    /**
     * The level the ladder's MAX rung sends to a native OpenAI reasoning model: its advertised MAX
     * when the model declares it, otherwise the highest real supported level (XHIGH when none is
     * known). Null when no thinking level is set; other cases get the ladder word verbatim.
     */
    fun reasoningEffort(call: LlmCall): String? {
        val level = call.thinking ?: return null
        // Only native OpenAI remaps MAX. Every other provider and level sends the ladder word
        // verbatim.
        if (call.provider.nativeOpenAi && level == ThinkingLevel.MAX) {
            val supported = call.modelInfo?.reasoningLevels ?: emptyList()
            if (ThinkingLevel.MAX in supported) return ThinkingLevel.MAX.wire
            // Picks the highest by enum ordinal and ignores NONE. For example, supported [LOW,
            // HIGH] sends HIGH's word. An empty or unknown list falls back to XHIGH.
            val highest = supported
                .filter { it != ThinkingLevel.NONE }
                .maxByOrNull { it.ordinal }
                ?: ThinkingLevel.XHIGH
            return highest.wire
        }
        return level.wire
    }

    /**
     * Temperature is sent only when no thinking level is set, the model is not declared as a
     * reasoning model, and (on native OpenAI) its id does not look like an OpenAI reasoner.
     */
    fun sendsTemperature(call: LlmCall): Boolean = call.thinking == null &&
        call.modelInfo?.reasoning != true &&
        (!call.provider.nativeOpenAi || !looksLikeOpenAiReasoner(call.model))

    internal fun looksLikeOpenAiReasoner(model: String): Boolean {
        val m = model.lowercase()
        // Matches "o" followed by a digit, such as "o1-mini" or "o3". The id is lowercased first,
        // so "O3" matches too.
        if (Regex("""^o\d""").containsMatchIn(m)) return true
        // "gpt-5-mini" gives 5, which counts as a reasoner. "gpt-4o" gives 4, which does not. No
        // digits after "gpt-" means false.
        val gpt = Regex("""^gpt-(\d+)""").find(m)?.groupValues?.get(1)?.toIntOrNull() ?: return false
        return gpt >= 5
    }

    /**
     * jsonMode can be set independently of request.json.
     */
    fun build(call: LlmCall, request: LlmRequest, jsonMode: Boolean = request.json): HttpSpec {
        // Content can be a plain string, or — for an image/audio pass — an array with a text
        // part plus an image_url / input_audio attachment.
        val userContent: Any =
            if (request.image == null && request.audio == null) {
                // Text-only calls send the prompt as a plain string.
                request.prompt
            } else {
                // The text part always comes first. The image and the audio are both attached when
                // both are present.
                JSONArray().put(JSONObject().put("type", "text").put("text", request.prompt)).apply {
                    request.image?.let {
                        put(JSONObject().put("type", "image_url").put(
                            "image_url",
                            JSONObject().put("url", "data:${it.mimeType};base64,${it.base64Data}"),
                        ))
                    }
                    request.audio?.let {
                        put(JSONObject().put("type", "input_audio").put(
                            "input_audio",
                            JSONObject().put("data", it.base64Data).put("format", it.format),
                        ))
                    }
                }
            }
        val body = JSONObject()
            .put("model", call.model)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", request.system))
                .put(JSONObject().put("role", "user").put("content", userContent)))
        // Temperature needs thinking to be null and reasoning_effort needs it non-null, so the two
        // are never sent together.
        if (sendsTemperature(call)) body.put("temperature", LOW_TEMPERATURE)
        reasoningEffort(call)?.let { body.put("reasoning_effort", it) }
        if (jsonMode) body.put("response_format", JSONObject().put("type", "json_object"))
        return HttpSpec(chatUrl(call.base), headers(call.apiKey), body)
    }

    /**
     * True when the provider rejected the request with a 4xx naming `response_format`, i.e. the model
     * cannot honor `json_object` mode.
     */
    fun rejectsJsonMode(status: Int, body: String): Boolean =
        status in 400..499 && body.contains("response_format", ignoreCase = true)

    /** Returns assistant text; content may be a string or an array of parts, which are joined. */
    fun parse(text: String): String {
        // A missing choices array and an empty one both fail as EMPTY.
        val choices = JSONObject(text).optJSONArray("choices")
            ?: throw LlmException("No reply from the model", LlmFailure.EMPTY)
        if (choices.length() == 0) throw LlmException("No reply from the model", LlmFailure.EMPTY)
        val choice = choices.getJSONObject(0)
        // A "length" finish throws CUT_OFF even when partial text came back.
        if (choice.optString("finish_reason") == "length") throw LlmException(CUT_OFF_MESSAGE, LlmFailure.CUT_OFF)
        val content = choice.optJSONObject("message")?.opt("content")
        if (content is String) return content
        if (content is JSONArray) {
            return buildString {
                for (i in 0 until content.length()) {
                    // Non-object parts are skipped. Texts are joined with no separator.
                    content.optJSONObject(i)?.optString("text")?.let { append(it) }
                }
            }
        }
        // Null or absent content yields an empty string rather than an error.
        return ""
    }
}
