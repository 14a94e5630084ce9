/*
 * Applies cached relay facts about an endpoint, model and route mode onto ModelInfo values, and
 * stores that cache as versioned JSON text. overlay and forMode look up a RelayOptionsKey and pass
 * any hit to apply, which copies the facts onto the model. encode writes optional fields only when
 * they are set, and decode turns their absence back into null.
 */
package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel

/**
 * Relay-derived model options: applies cached per-endpoint, per-route facts
 * (input modalities, reasoning support, effort levels, thinking budgets) onto
 * models, and serializes the cache to and from JSON text.
 */
object RelayOptions {

    /** Apply gathered relay facts onto a model. When the endpoint can turn
     *  reasoning off, NONE is offered alongside the relay's own levels. */
    fun apply(model: ModelInfo, options: LiveModelParsers.RelayModelOptions): ModelInfo {
        // With canTurnOff, the result is NONE plus the relay's levels, in ThinkingLevel
        // declaration order. For example, relay levels HIGH and LOW become NONE, HIGH and LOW in
        // enum order. Empty levels stay empty, so NONE is never offered alone.
        val levels = if (!options.canTurnOff || options.levels.isEmpty()) options.levels
        else ThinkingLevel.entries.filter { it == ThinkingLevel.NONE || it in options.levels }
        // A missing relay minimum becomes 0 when budgets apply and thinking can be turned off;
        // otherwise the model's own minimum is kept.
        return model.copy(
            input = options.input,
            reasoning = options.reasoningSupported,
            reasoningLevels = levels,
            budgetThinking = options.budget,
            budgetMin = options.budgetMin ?: if (options.budget && options.canTurnOff) 0 else model.budgetMin,
            budgetMax = options.budgetMax ?: model.budgetMax,
        )
    }

    /** Overlays cached options onto each model, preferring the AUTO route entry,
     *  then the first route mode that has one. */
    fun overlay(models: List<ModelInfo>, baseUrl: String,
                cache: Map<RelayOptionsKey, LiveModelParsers.RelayModelOptions>): List<ModelInfo> {
        // An empty cache returns the same list untouched.
        if (cache.isEmpty()) return models
        // Normalizes baseUrl through of, which trims it and strips trailing slashes; the empty
        // model id is thrown away.
        val endpoint = RelayOptionsKey.of(baseUrl, "", RouteMode.AUTO).endpoint
        return models.map { model ->
            val item = cache[RelayOptionsKey(endpoint, model.id, RouteMode.AUTO)]
                ?: RouteMode.entries.firstNotNullOfOrNull { mode ->
                    cache[RelayOptionsKey(endpoint, model.id, mode)]
                }
            // Models with no entry under any route mode pass through unchanged.
            item?.let { apply(model, it) } ?: model
        }
    }

    /**
     * Unlike overlay, this matches only the exact mode and has no AUTO fallback.
     */
    fun forMode(model: ModelInfo?, modelId: String, baseUrl: String, mode: RouteMode,
                cache: Map<RelayOptionsKey, LiveModelParsers.RelayModelOptions>): ModelInfo? {
        // With no cache hit, the caller's model comes back as is, even when it is null.
        val item = cache[RelayOptionsKey.of(baseUrl, modelId, mode)] ?: return model
        // A model absent from the catalog but present in the cache becomes a bare LIVE entry.
        val base = model ?: ModelInfo(modelId, source = ModelSource.LIVE)
        return apply(base, item)
    }

    // ── Serialization ───────

    private const val VERSION = 3

    fun encode(cache: Map<RelayOptionsKey, LiveModelParsers.RelayModelOptions>): String {
        val arr = JSONArray()
        for ((k, o) in cache) {
            val item = JSONObject()
                .put("endpoint", k.endpoint).put("model", k.modelId).put("mode", k.mode.wire)
                .put("available", o.available)
                .put("input", JSONArray(o.input.toList()))
                .put("reasoning", o.reasoningSupported)
                .put("levels", JSONArray(o.levels.map { it.wire }))
                .put("budget", o.budget)
                .put("canTurnOff", o.canTurnOff)
            // Null optionals are omitted, because decode reads a missing key as null.
            o.budgetMin?.let { item.put("budgetMin", it) }
            o.budgetMax?.let { item.put("budgetMax", it) }
            o.mode?.let { item.put("served", it) }
            arr.put(item)
        }
        return JSONObject().put("version", VERSION).put("items", arr).toString()
    }

    fun decode(text: String): Map<RelayOptionsKey, LiveModelParsers.RelayModelOptions> {
        // Malformed text, another version or a missing items array all yield an empty cache rather
        // than an error.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return emptyMap()
        if (root.optInt("version") != VERSION) return emptyMap()
        val arr = root.optJSONArray("items") ?: return emptyMap()
        val out = LinkedHashMap<RelayOptionsKey, LiveModelParsers.RelayModelOptions>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Non-object items and items with a blank model are skipped. A later item with the
            // same key replaces an earlier one.
            val model = o.optString("model").takeIf { it.isNotBlank() } ?: continue
            // Missing booleans default to available true and all others false. Level strings that
            // fromWire cannot map are dropped.
            out[RelayOptionsKey(o.optString("endpoint"), model, RouteMode.fromWire(o.optString("mode")))] =
                LiveModelParsers.RelayModelOptions(
                    available = o.optBoolean("available", true),
                    input = strings(o.optJSONArray("input")).toSet(),
                    reasoningSupported = o.optBoolean("reasoning", false),
                    levels = strings(o.optJSONArray("levels")).mapNotNull { ThinkingLevel.fromWire(it) },
                    mode = o.optString("served").takeIf { it.isNotBlank() },
                    budget = o.optBoolean("budget", false),
                    canTurnOff = o.optBoolean("canTurnOff", false),
                    budgetMin = if (o.has("budgetMin")) o.optInt("budgetMin") else null,
                    budgetMax = if (o.has("budgetMax")) o.optInt("budgetMax") else null,
                )
        }
        return out
    }

    private fun strings(a: JSONArray?): List<String> = buildList {
        if (a == null) return@buildList
        // Non-string elements are skipped.
        for (i in 0 until a.length()) (a.opt(i) as? String)?.let(::add)
    }
}
