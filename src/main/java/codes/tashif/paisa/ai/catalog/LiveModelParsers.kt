package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel

/**
 * Parses each provider's model-list responses into [ModelInfo]. Entries that aren't objects
 * or have no id are skipped rather than failing the whole page.
 */
object LiveModelParsers {

    /** OpenAI-style: `{"data":[{"id","name"},…]}`. No capabilities offered. */
    fun openAi(text: String): List<ModelInfo> {
        val data = JSONObject(text).optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.mapNotNull { obj ->
            val id = obj.optString("id").ifBlank { null } ?: return@mapNotNull null
            ModelInfo(
                id = id,
                name = obj.optString("name").ifBlank { null } ?: id,
                source = ModelSource.LIVE,
            )
        }
    }

    /**
     * Anthropic: `{"data":[{"id","display_name"},…],"has_more","last_id"}`. Returns the page's
     * models and the `last_id` cursor to fetch the next page with (null on the final page).
     */
    fun anthropic(text: String): Pair<List<ModelInfo>, String?> {
        val root = JSONObject(text)
        // The cursor is computed even when data is missing, so an empty page can still point to a
        // next one.
        val models = objects(root.optJSONArray("data")).mapNotNull { obj ->
            val id = obj.optString("id").ifBlank { null } ?: return@mapNotNull null
            ModelInfo(
                id = id,
                name = obj.optString("display_name").ifBlank { null } ?: id,
                source = ModelSource.LIVE,
            )
        }
        // The cursor is returned only while has_more is true. A true has_more with a blank last_id
        // still yields null and ends paging.
        val next = if (root.optBoolean("has_more", false)) root.optString("last_id").ifBlank { null } else null
        return models to next
    }

    /**
     * Gemini: `{"models":[{"name":"models/…","displayName","inputTokenLimit","outputTokenLimit",
     * "thinking","supportedGenerationMethods"},…],"nextPageToken"}`. Keeps only models that can
     * `generateContent`, or that list no methods at all.
     * Returns the page's models and the `nextPageToken` cursor (null on the final page).
     */
    fun gemini(text: String): Pair<List<ModelInfo>, String?> {
        val root = JSONObject(text)
        val models = objects(root.optJSONArray("models")).mapNotNull { obj ->
            val supportedMethods = obj.optJSONArray("supportedGenerationMethods")?.strings()
            // Entries that list their methods but not generateContent are skipped; entries
            // that list none are kept.
            if (supportedMethods != null && "generateContent" !in supportedMethods) return@mapNotNull null
            // A name that is exactly "models/" strips to blank and the entry is skipped.
            val id = obj.optString("name").removePrefix("models/").ifBlank { null } ?: return@mapNotNull null
            ModelInfo(
                id = id,
                name = obj.optString("displayName").ifBlank { null } ?: id,
                // Only set when the entry reports the field.
                reasoning = if (obj.has("thinking")) obj.optBoolean("thinking", false) else null,
                contextWindow = obj.optInt("inputTokenLimit", 0).takeIf { it > 0 },
                outputLimit = obj.optInt("outputTokenLimit", 0).takeIf { it > 0 },
                source = ModelSource.LIVE,
            )
        }
        // Paging here depends only on the token. A missing or blank nextPageToken means the final
        // page.
        val next = root.optString("nextPageToken").ifBlank { null }
        return models to next
    }

    /**
     * Relay: the providers list with their live model counts and supported routing modes.
     * Returns id → supported modes; providers that aren't configured or have nothing live
     * (`live_count == 0`) are skipped, as are entries without an id.
     */
    fun relayProviders(text: String): List<Pair<String, List<RouteMode>>> {
        val data = JSONObject(text).optJSONArray("data") ?: return emptyList()
        // Blank ids are filtered after mapping, so an unconfigured or empty provider is dropped
        // regardless of id. Duplicate ids are kept.
        return (0 until data.length())
            .mapNotNull { data.optJSONObject(it) }
            .filter { it.optBoolean("configured", false) && it.optInt("live_count", 0) > 0 }
            .map { it.optString("id") to modes(it.optJSONArray("modes")) }
            .filter { it.first.isNotBlank() }
    }

    /**
     * Relay: one provider's model list. Entries carry `available` (is it routable right now),
     * `modes`, `limit` and `capabilities` (`reasoning`, `input` modalities). Entries that report
     * `available: false` are skipped.
     */
    fun relayCatalog(provider: String, text: String, providerModes: List<RouteMode> = emptyList()): List<ModelInfo> {
        val data = JSONObject(text).optJSONArray("data") ?: return emptyList()
        // Entries that omit available are kept; only an explicit false drops them.
        return (0 until data.length())
            .mapNotNull { data.optJSONObject(it) }
            .filter { !it.has("available") || it.optBoolean("available", false) }
            .mapNotNull { obj ->
                val id = obj.optString("id").ifBlank { null } ?: return@mapNotNull null
                // An empty capabilities object leaves thinking false and input at the text-only
                // default.
                val caps = obj.optJSONObject("capabilities") ?: JSONObject()
                // Without a limit object both bounds are null. A zero or negative limit is also
                // treated as unknown.
                val limit = obj.optJSONObject("limit")
                // For provider "p" and id "m", the id is "p/m" while the display name falls back
                // to the bare "m".
                ModelInfo(
                    // Namespaced with the provider id.
                    id = "$provider/$id",
                    name = obj.optString("name").ifBlank { null } ?: id,
                    input = caps.optJSONArray("input")?.strings()?.toSet() ?: setOf("text"),
                    reasoning = caps.optBoolean("reasoning", false),
                    contextWindow = limit?.optInt("context", 0)?.takeIf { it > 0 },
                    outputLimit = limit?.optInt("output", 0)?.takeIf { it > 0 },
                    // Per-model modes, else the provider's defaults.
                    routeModes = modes(obj.optJSONArray("modes")).ifEmpty { providerModes },
                    source = ModelSource.LIVE,
                    upstream = obj.optString("provider_name").ifBlank { null } ?: provider,
                )
            }
    }

    /**
     * Relay: routing aliases, the entries `owned_by` `alias`. Each becomes a model whose id
     * and display name are the alias itself.
     */
    fun relayAliases(text: String): List<ModelInfo> {
        val data = JSONObject(text).optJSONArray("data") ?: return emptyList()
        // Only entries whose owned_by is exactly "alias" are kept; case differs counts as no
        // match.
        return (0 until data.length())
            .mapNotNull { data.optJSONObject(it) }
            .filter { it.optString("owned_by") == "alias" }
            .mapNotNull { obj ->
                val id = obj.optString("id").ifBlank { null } ?: return@mapNotNull null
                ModelInfo(id = id, name = id, alias = true, source = ModelSource.LIVE)
            }
    }

    /**
     * Relay: what one model supports right now — availability, input kinds, and its
     * reasoning options (levels, budget shape and bounds, whether it can be turned off).
     */
    data class RelayModelOptions(
        val available: Boolean,
        val input: Set<String>,
        val reasoningSupported: Boolean,
        val levels: List<ThinkingLevel>,
        val mode: String?,
        val budget: Boolean = false,
        val canTurnOff: Boolean = false,
        val budgetMin: Int? = null,
        val budgetMax: Int? = null,
    )

    /**
     * With no reasoning object, reasoning is unsupported, levels are empty, and budget and
     * canTurnOff are false. A missing available key counts as available.
     */
    fun relayModelOptions(text: String): RelayModelOptions {
        val root = JSONObject(text)
        val reasoning = root.optJSONObject("reasoning")
        /**
         * input_types wins whenever the key holds an array, even an empty one, which then yields
         * an empty set rather than text. The text-only default applies only when neither array is
         * present.
         */
        val input = (root.optJSONArray("input_types") ?: root.optJSONArray("input_modalities"))
            ?.strings()?.toSet()
            ?: setOf("text")
        /**
         * Level strings that fromWire maps to null are dropped, so unknown levels never reach the
         * options.
         */
        val levels = reasoning?.optJSONArray("levels")?.strings().orEmpty().mapNotNull { ThinkingLevel.fromWire(it) }
        return RelayModelOptions(
            available = root.optBoolean("available", true),
            input = input,
            reasoningSupported = reasoning?.optBoolean("supported", false) ?: false,
            // Reported levels, in the enum's order.
            levels = ThinkingLevel.entries.filter { it in levels },
            mode = root.optString("mode").ifBlank { null },
            // Budget-shaped when the entry reports `budget_tokens` or `provider_mode: budget`.
            budget = reasoning?.optJSONObject("budget_tokens") != null ||
                reasoning?.optString("provider_mode") == "budget",
            // Can be turned off when the entry reports `toggle`, or an open token budget
            // (`min: 0` on `budget_tokens`).
            canTurnOff = reasoning != null &&
                (reasoning.optBoolean("toggle", false) ||
                    reasoning.optJSONObject("budget_tokens")?.let { it.optInt("min", -1) == 0 } == true),
            // Each bound only when `budget_tokens` reports it.
            budgetMin = reasoning?.optJSONObject("budget_tokens")?.takeIf { it.has("min") }?.optInt("min"),
            budgetMax = reasoning?.optJSONObject("budget_tokens")?.takeIf { it.has("max") }?.optInt("max"),
        )
    }

    /**
     * Wire strings matching no RouteMode are dropped and repeats keep their first position. A
     * missing array gives an empty list, which relayCatalog replaces with providerModes.
     */
    private fun modes(array: JSONArray?): List<RouteMode> =
        array?.strings()
            ?.mapNotNull { wire -> RouteMode.entries.find { it.wire == wire } }
            ?.distinct()
            .orEmpty()

    /**
     * A missing array and non-object elements both yield nothing rather than an error.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * Only elements that are already strings are kept. Numbers, nulls and nested values are
     * skipped, not converted.
     */
    private fun JSONArray.strings(): List<String> =
        (0 until length()).mapNotNull { opt(it) as? String }
}
