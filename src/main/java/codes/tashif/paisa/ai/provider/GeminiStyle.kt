/*
 * Builds Gemini generateContent requests from an LlmCall and LlmRequest, and turns the JSON reply
 * back into text. build puts the prompt and any inline image, PDF and audio into one user turn. It
 * sets temperature by model version and JSON output by request, and adds a thinkingConfig.
 * thinkingMode decides whether that config holds a numeric budget or a named level. parse rejects
 * blocked, empty and token-capped replies before joining the non-thought text parts. The object
 * keeps no state.
 */
package codes.tashif.paisa.ai.provider

import codes.tashif.paisa.ai.LlmException
import codes.tashif.paisa.ai.LlmFailure
import codes.tashif.paisa.ai.catalog.ModelInfo
import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject

/** Gemini generateContent request/response. */
object GeminiStyle {

    /**
     * A model id given as "models/gemini-x" or as "gemini-x" produces the same path, e.g.
     * base/models/gemini-2.5-flash:generateContent.
     */
    fun generateUrl(base: String, model: String): String =
        "$base/models/${model.removePrefix("models/")}:generateContent"

    /**
     * Requests up to 1000 models in one page, and no page token is sent.
     */
    fun modelsUrl(base: String): String = "$base/models?pageSize=1000"

    fun headers(apiKey: String): Map<String, String> =
        mapOf("x-goog-api-key" to apiKey, "Content-Type" to "application/json")

    /**
     * Takes the first number after "gemini-" in the lowercased id, e.g. "Gemini-2.5-Pro" gives 2.
     * Returns null when the id has no such number.
     */
    internal fun majorVersion(model: String): Int? =
        "gemini-(\\d+)".toRegex().find(model.lowercase())?.groupValues?.get(1)?.toIntOrNull()

    /** Which thinking knob this model accepts: catalog wins, else model-ID heuristic. */
    enum class ThinkingMode { BUDGET, LEVEL }

    /**
     * Catalog data decides first: budgetThinking with no levels other than NONE gives BUDGET, and
     * any such level gives LEVEL. Without catalog data or either signal, version 2 or lower gives
     * BUDGET, while version 3 and up or an unparsed id gives LEVEL.
     */
    fun thinkingMode(model: String, info: ModelInfo?): ThinkingMode {
        if (info != null) {
            val levels = (info.reasoningLevels ?: emptyList()).filter { it != ThinkingLevel.NONE }
            if (info.budgetThinking && levels.isEmpty()) return ThinkingMode.BUDGET
            if (levels.isNotEmpty()) return ThinkingMode.LEVEL
        }
        val major = majorVersion(model)
        return if (major != null) if (major <= 2) ThinkingMode.BUDGET else ThinkingMode.LEVEL else ThinkingMode.LEVEL
    }

    /** Map a level to a thinkingBudget within the model's supported range. */
    fun thinkingBudget(model: String, level: ThinkingLevel, info: ModelInfo?): Int {
        val lower = model.lowercase()
        // Without catalog limits, ids containing "pro" get a ceiling of 32768 and other ids get
        // 24576.
        val max = info?.budgetMax ?: if (lower.contains("pro")) 32768 else 24576
        // Pro models can't fully disable thinking.
        val min = info?.budgetMin ?: if (lower.contains("pro")) 128 else 0
        val desired = when (level) {
            ThinkingLevel.NONE -> 0
            ThinkingLevel.MINIMAL -> 512
            ThinkingLevel.LOW -> 1024
            ThinkingLevel.MEDIUM -> 8192
            ThinkingLevel.HIGH -> 24576
            ThinkingLevel.XHIGH, ThinkingLevel.MAX -> 32768
        }
        // Thinking may be turned off only when the floor is 0 or the catalog lists NONE as a
        // level.
        val canDisable = min == 0 || (info?.reasoningLevels?.contains(ThinkingLevel.NONE) == true)
        if (desired == 0 && canDisable) return 0
        // The lower bound is at least 1, so a zero that is not allowed becomes the floor. For
        // example, NONE on a pro id without catalog data gives 128, and XHIGH on a flash id is
        // clamped from 32768 to 24576.
        return desired.coerceIn(maxOf(min, 1), max)
    }

    /** Map a level to a thinkingLevel enum value. */
    fun thinkingLevelValue(level: ThinkingLevel): String = when (level) {
        // This named scale has no off value, so NONE is sent as minimal, the lowest value.
        ThinkingLevel.NONE, ThinkingLevel.MINIMAL -> "minimal"
        ThinkingLevel.LOW -> "low"
        ThinkingLevel.MEDIUM -> "medium"
        ThinkingLevel.HIGH, ThinkingLevel.XHIGH, ThinkingLevel.MAX -> "high"
    }

    /** The thinkingConfig JSON for a call, or null when no thinking level is set. */
    fun thinkingConfig(call: LlmCall): JSONObject? {
        // A call with no thinking level sends no thinkingConfig at all.
        val level = call.thinking ?: return null
        return when (thinkingMode(call.model, call.modelInfo)) {
            ThinkingMode.BUDGET -> JSONObject().put("thinkingBudget", thinkingBudget(call.model, level, call.modelInfo))
            ThinkingMode.LEVEL -> JSONObject().put("thinkingLevel", thinkingLevelValue(level))
        }
    }

    fun build(call: LlmCall, request: LlmRequest): HttpSpec {
        // The text prompt is always the first part, and attachments follow in the order image,
        // PDF, audio.
        val parts = JSONArray().put(JSONObject().put("text", request.prompt))
        request.image?.let { image ->
            parts.put(inline(image.mimeType, image.base64Data))
        }
        request.pdf?.let { parts.put(inline("application/pdf", it.base64Data)) }
        request.audio?.let { parts.put(inline(it.mimeType, it.base64Data)) }

        val generationConfig = JSONObject()
        // Temperature is only set for Gemini 2.x and older, or when the version is unknown.
        val major = majorVersion(call.model)
        // For example, gemini-3-pro gets no temperature, while gemini-2.5-flash and an id with no
        // version both get LOW_TEMPERATURE.
        if (major == null || major <= 2) generationConfig.put("temperature", LOW_TEMPERATURE)
        if (request.json) generationConfig.put("responseMimeType", "application/json")
        thinkingConfig(call)?.let { generationConfig.put("thinkingConfig", it) }

        // The system text goes in system_instruction, and the prompt with its attachments forms a
        // single user turn.
        val body = JSONObject()
            .put("system_instruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", request.system))))
            .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
            .put("generationConfig", generationConfig)
        return HttpSpec(generateUrl(call.base, call.model), headers(call.apiKey), body)
    }

    /**
     * Attachments travel as base64 inline_data inside the request body.
     */
    private fun inline(mimeType: String, data: String): JSONObject =
        JSONObject().put("inline_data", JSONObject().put("mime_type", mimeType).put("data", data))

    /** Text from candidates[0]/content/parts (skipping thought parts); throws on missing/blocked/truncated. */
    fun parse(text: String): String {
        val root = JSONObject(text)
        // A non-blank blockReason throws EMPTY, even when candidates are present.
        root.optJSONObject("promptFeedback")?.optString("blockReason")?.ifBlank { null }?.let {
            throw LlmException("Gemini blocked the request ($it).", LlmFailure.EMPTY)
        }
        val candidate = root.optJSONArray("candidates")?.takeIf { it.length() > 0 }?.getJSONObject(0)
            ?: throw LlmException("No reply from the model", LlmFailure.EMPTY)
        // MAX_TOKENS throws CUT_OFF and discards any partial text; other finish reasons fall
        // through to text extraction.
        if (candidate.optString("finishReason") == "MAX_TOKENS") {
            throw LlmException(
                "Model reply was cut off (max tokens). Try a smaller file or a model with a larger output limit.",
                LlmFailure.CUT_OFF,
            )
        }
        val parts = candidate.optJSONObject("content")?.optJSONArray("parts")
        // Thought parts are skipped and the remaining text parts are joined with no separator. A
        // candidate without content or parts yields an empty string, not an error.
        return buildString {
            for (i in 0 until (parts?.length() ?: 0)) {
                val part = parts?.optJSONObject(i) ?: continue
                if (part.optBoolean("thought", false)) continue
                if (part.has("text")) append(part.optString("text"))
            }
        }
    }
}
