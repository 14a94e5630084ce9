package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.ai.provider.ThinkingLevel

/**
 * Pure parser for models.dev's `api.json`.
 *
 * The upstream format keys providers → `models` → model id → capability fields.
 * Modalities, reasoning and limits live on the per-model object; models that do
 * not produce text are skipped at parse time.
 */
object ModelsDevParser {

    const val URL = "https://models.dev/api.json"

    /**
     * @param keepProviders only providers listed here get a [ModelsDevProvider]
     * entry, but every qualifying model is still added to [ModelsDevSnapshot.index].
     */
    fun parse(text: String, keepProviders: Set<String>): ModelsDevSnapshot {
        // Throws on malformed JSON; no partial snapshot is returned.
        val root = JSONObject(text)
        val outProviders = LinkedHashMap<String, ModelsDevProvider>()
        val index = HashMap<String, ModelInfo>()

        for (providerId in root.keys()) {
            // Providers that are not objects, or that lack a `models` object, are skipped.
            val providerJson = root.optJSONObject(providerId) ?: continue
            val modelsJson = providerJson.optJSONObject("models") ?: continue
            val models = ArrayList<ModelInfo>(modelsJson.length())
            for (modelKey in modelsJson.keys()) {
                val raw = modelsJson.optJSONObject(modelKey) ?: continue
                val info = parseModel(raw) ?: continue
                // The text check runs only after a non-blank id parses, and skipped models reach
                // neither the provider list nor the index.
                if (!producesText(modelsJson.optJSONObject(modelKey))) continue
                models.add(info)
                // Index under both the full upstream id (provider/model) and the
                // bare tail so exact-id lookups hit regardless of key shape.
                val lower = info.id.lowercase()
                // putIfAbsent keeps the first row reached, so later providers sharing an id or
                // bare tail never overwrite it.
                index.putIfAbsent(lower, info)
                index.putIfAbsent(lower.substringAfterLast('/'), info)
            }
            // The index above is filled for every provider; this filter only limits the provider
            // list.
            if (providerId in keepProviders) {
                outProviders[providerId] = ModelsDevProvider(
                    id = providerId,
                    name = providerJson.optString("name", providerId),
                    api = providerJson.optString("api").takeIf { it.startsWith("http") },
                    models = models.sortedBy { it.name.lowercase() },
                )
            }
        }
        return ModelsDevSnapshot(outProviders, index)
    }

    /**
     * A model counts as text-producing unless its output modalities omit `text`
     * or its output limit is explicitly 0.
     */
    private fun producesText(raw: JSONObject?): Boolean {
        // Missing modalities or output list counts as text-producing.
        val modalities = raw?.optJSONObject("modalities") ?: return true
        val output = modalities.optJSONArray("output") ?: return true
        val list = output.strings()
        val hasText = "text" in list
        // Rows whose output table lacks text, or that declare a 0-token
        // output window, are skipped.
        if (!hasText) return false
        val limit = raw.optJSONObject("limit")
        // The default of 1 means only an explicit 0 excludes the model; a missing `output` key
        // does not.
        if (limit != null && limit.optInt("output", 1) == 0) return false
        return true
    }

    fun parseModel(raw: JSONObject): ModelInfo? {
        // A blank id rejects the whole row.
        val id = raw.optString("id").ifBlank { return null }
        val modalities = raw.optJSONObject("modalities")
        val input = modalities?.optJSONArray("input")?.strings()?.toSet()
        val limit = raw.optJSONObject("limit")
        val reasoningOptions = raw.optJSONArray("reasoning_options")?.let { parseReasoningOptions(it) }
        val name = raw.optString("name").ifBlank { null } ?: id

        return ModelInfo(
            id = id,
            name = name,
            input = input,
            // Null when the row carries no reasoning flag at all.
            reasoning = if (raw.has("reasoning")) raw.optBoolean("reasoning") else null,
            reasoningLevels = reasoningOptions?.levels,
            budgetThinking = reasoningOptions?.budget ?: false,
            budgetMin = reasoningOptions?.budgetMin,
            budgetMax = reasoningOptions?.budgetMax,
            contextWindow = limit?.optInt("context", 0)?.takeIf { it > 0 },
            outputLimit = limit?.optInt("output", 0)?.takeIf { it > 0 },
            source = ModelSource.MODELS_DEV,
        )
    }

    /**
     * The parsed `reasoning_options` array: effort levels (`effort`, plus
     * [ThinkingLevel.NONE] for `toggle`) and the token budget (`budget_tokens`).
     * Unknown option types are ignored.
     */
    data class ReasoningOptions(
        val levels: List<ThinkingLevel>,
        val budget: Boolean,
        val budgetMin: Int?,
        val budgetMax: Int?,
    )

    internal fun parseReasoningOptions(options: JSONArray): ReasoningOptions {
        /**
         * The set drops duplicate levels across options.
         */
        val levels = LinkedHashSet<ThinkingLevel>()
        var budget = false
        var budgetMin: Int? = null
        var budgetMax: Int? = null
        for (i in 0 until options.length()) {
            val opt = options.optJSONObject(i) ?: continue
            when (opt.optString("type")) {
                "effort" -> opt.optJSONArray("values")?.strings()?.forEach { value ->
                    ThinkingLevel.fromWire(value)?.let { levels.add(it) }
                }
                "budget_tokens" -> {
                    // Bounds are set only when present; a later `budget_tokens` option overrides
                    // earlier ones.
                    if (opt.has("min")) budgetMin = opt.optInt("min")
                    if (opt.has("max")) budgetMax = opt.optInt("max")
                    budget = true
                }
                "toggle" -> levels.add(ThinkingLevel.NONE)
            }
        }
        return ReasoningOptions(
            levels = ThinkingLevel.entries.filter { it in levels },
            budget = budget,
            budgetMin = budgetMin,
            budgetMax = budgetMax,
        )
    }

    /**
     * Non-string elements are dropped silently.
     */
    private fun JSONArray.strings(): List<String> = buildList {
        for (i in 0 until length()) {
            val v = opt(i)
            if (v is String) add(v)
        }
    }
}
