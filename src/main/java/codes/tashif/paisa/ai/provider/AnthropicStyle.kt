package codes.tashif.paisa.ai.provider

import codes.tashif.paisa.ai.LlmException
import codes.tashif.paisa.ai.LlmFailure
import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject

/**
 * The Anthropic Messages wire format: request building and reply parsing. PDFs and images are
 * serialized as base64 content parts.
 */
object AnthropicStyle {
    /** Output cap when thinking is off. */
    const val MAX_TOKENS = 8192
    /** Larger cap when thinking is ON - extended thinking spends from the same max_tokens budget. */
    const val THINKING_MAX_TOKENS = 32000
    const val VERSION = "2023-06-01"

    /** Messages endpoint for [base]. */
    fun messagesUrl(base: String): String =
        if (base.endsWith("/v1")) "$base/messages" else "$base/v1/messages"

    /** Model-list endpoint for [base]. */
    fun modelsUrl(base: String): String =
        if (base.endsWith("/v1")) "$base/models" else "$base/v1/models"

    /** Anthropic headers: `x-api-key`, `anthropic-version`, and JSON content type. */
    fun headers(apiKey: String): Map<String, String> = mapOf(
        "x-api-key" to apiKey,
        "anthropic-version" to VERSION,
        "Content-Type" to "application/json",
    )

    /** True when [level] turns extended thinking on (a level other than null/none). */
    fun thinkingOn(level: ThinkingLevel?): Boolean =
        level != null && level != ThinkingLevel.NONE

    /**
     * The `effort` value for a [level]. MINIMAL has its own value; every other level passes its
     * wire value through.
     */
    fun effort(level: ThinkingLevel): String = when (level) {
        ThinkingLevel.MINIMAL -> "low"
        else -> level.wire
    }

    /**
     * The `max_tokens` to request: the thinking cap when [level] is on, otherwise [MAX_TOKENS],
     * lowered to the model's declared output limit when one is known.
     */
    fun maxTokens(level: ThinkingLevel?, outputLimit: Int?): Int {
        val base = if (thinkingOn(level)) THINKING_MAX_TOKENS else MAX_TOKENS
        return if (outputLimit != null && outputLimit > 0) minOf(base, outputLimit) else base
    }

    fun build(call: LlmCall, request: LlmRequest): HttpSpec {
        val content = JSONArray()
        request.image?.let { image ->
            content.put(
                JSONObject()
                    .put("type", "image")
                    .put("source", base64Source(image.mimeType, image.base64Data)),
            )
        }
        request.pdf?.let { pdf ->
            content.put(
                JSONObject()
                    .put("type", "document")
                    .put("source", base64Source("application/pdf", pdf.base64Data)),
            )
        }
        content.put(JSONObject().put("type", "text").put("text", request.prompt))

        // Thinking follows the chosen level: none sends `{"type":"disabled"}`, any other level
        // sends adaptive thinking with an effort, and no level sends no thinking field at all.
        val body = JSONObject()
            .put("model", call.model)
            .put("max_tokens", maxTokens(call.thinking, call.modelInfo?.outputLimit))
            .put("system", request.system)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
        val level = call.thinking
        when {
            level == null -> body.put("temperature", LOW_TEMPERATURE)
            level == ThinkingLevel.NONE -> {
                body.put("thinking", JSONObject().put("type", "disabled"))
                body.put("temperature", LOW_TEMPERATURE)
            }
            else -> {
                // No temperature is sent with thinking on.
                body.put("thinking", JSONObject().put("type", "adaptive"))
                mergeOutputConfig(body, JSONObject().put("effort", effort(level)))
            }
        }
        return HttpSpec(messagesUrl(call.base), headers(call.apiKey), body)
    }

    /**
     * Merges [extra] into the request's `output_config`, creating it when absent and keeping any
     * keys already there.
     */
    internal fun mergeOutputConfig(body: JSONObject, extra: JSONObject) {
        val merged = body.optJSONObject("output_config") ?: JSONObject()
        val keys = extra.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            merged.put(key, extra.get(key))
        }
        body.put("output_config", merged)
    }

    private fun base64Source(mediaType: String, data: String): JSONObject = JSONObject()
        .put("type", "base64")
        .put("media_type", mediaType)
        .put("data", data)

    fun parse(text: String): String {
        val json = JSONObject(text)
        // A reply cut off at the output limit is rejected.
        if (json.optString("stop_reason") == "max_tokens") {
            throw LlmException(
                "Model reply was cut off (max tokens). Try a smaller file or a model with a larger output limit.",
                LlmFailure.CUT_OFF,
            )
        }
        // content is a list of blocks; join the text blocks.
        val blocks = json.optJSONArray("content") ?: return ""
        val sb = StringBuilder()
        for (i in 0 until blocks.length()) {
            val block = blocks.optJSONObject(i) ?: continue
            if (block.optString("type") == "text") sb.append(block.optString("text"))
        }
        return sb.toString()
    }
}
