/*
 * Converts model catalogs to and from JSON text for caching. encodeModel and decodeModel handle a
 * single model, and the models.dev snapshot and live-list codecs wrap lists of models under a root
 * object that carries VERSION. Decoding is lenient: unparseable text, a different version,
 * non-object entries and models without an id are dropped or give null or an empty result instead
 * of throwing. The short keys written by encodeModel are the ones decodeModel reads back, so the
 * two must be changed together.
 */
package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel

/** Pure-JSON (de)serialisation of the cached model catalogs. */
object CatalogCodec {

    /**
     * Both encoders write this value and both decoders reject any other, so changing it makes
     * existing caches read as absent instead of being misread.
     */
    private const val VERSION = 1

    // ── ModelInfo ──

    // Terse keys: `name` is omitted when it equals the id, the enums are stored by
    // name/wire-value, and optional fields are omitted when they carry no information.
    fun encodeModel(m: ModelInfo): JSONObject = JSONObject().apply {
        put("id", m.id)
        // decodeModel restores a missing name from the id, so a model whose id and name are both
        // "m1" is stored with only its id.
        if (m.name != m.id) put("name", m.name)
        m.input?.let { put("input", JSONArray(it.toList())) }
        // Written only when non-null, so that after decoding an unknown value (key absent) stays
        // distinct from an explicit false.
        m.reasoning?.let { put("reasoning", it) }
        m.reasoningLevels?.let { levels -> put("levels", JSONArray(levels.map { it.wire })) }
        // Only true is written; a missing key decodes to false, which round-trips the default.
        if (m.budgetThinking) put("budget", true)
        m.budgetMin?.let { put("bmin", it) }
        m.budgetMax?.let { put("bmax", it) }
        m.contextWindow?.let { put("ctx", it) }
        m.outputLimit?.let { put("out", it) }
        if (m.routeModes.isNotEmpty()) put("modes", JSONArray(m.routeModes.map { it.wire }))
        if (m.alias) put("alias", true)
        m.upstream?.let { put("upstream", it) }
        put("source", m.source.name)
    }

    fun decodeModel(o: JSONObject): ModelInfo? {
        // A missing or blank id makes the whole entry undecodable, and the list and index decoders
        // then skip it.
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
        // The has checks below keep an absent key as null instead of letting a default number or
        // false stand in, which mirrors the omit-when-null encoding. Unknown thinking levels are
        // dropped, and an unrecognised or missing source falls back to MODELS_DEV.
        return ModelInfo(
            id = id,
            name = o.optString("name").ifBlank { id },
            input = o.optJSONArray("input")?.strings()?.toSet(),
            reasoning = if (o.has("reasoning")) o.optBoolean("reasoning") else null,
            reasoningLevels = o.optJSONArray("levels")?.strings()
                ?.mapNotNull { ThinkingLevel.fromWire(it) },
            budgetThinking = o.optBoolean("budget"),
            budgetMin = if (o.has("bmin")) o.optInt("bmin") else null,
            budgetMax = if (o.has("bmax")) o.optInt("bmax") else null,
            contextWindow = if (o.has("ctx")) o.optInt("ctx") else null,
            outputLimit = if (o.has("out")) o.optInt("out") else null,
            routeModes = o.optJSONArray("modes")?.strings()
                ?.map(RouteMode::fromWire) ?: emptyList(),
            alias = o.optBoolean("alias"),
            upstream = o.optString("upstream").takeIf { it.isNotBlank() },
            source = runCatching { ModelSource.valueOf(o.optString("source")) }
                .getOrDefault(ModelSource.MODELS_DEV),
        )
    }

    // ── models.dev snapshot ──

    fun encodeModelsDev(snapshot: ModelsDevSnapshot, fetchedAt: Long): String = JSONObject().apply {
        put("version", VERSION)
        put("fetchedAt", fetchedAt)
        val providers = JSONObject()
        // Each provider is keyed by its id, and decoding takes the id back from that key, so p.id
        // is not stored inside the entry.
        snapshot.providers.values.forEach { p ->
            providers.put(p.id, JSONObject().apply {
                put("name", p.name)
                p.api?.let { put("api", it) }
                put("models", JSONArray(p.models.map(::encodeModel)))
            })
        }
        put("providers", providers)
        val index = JSONObject()
        // The index is stored as its own key-to-model map, separate from the providers, and its
        // keys are kept exactly as given.
        snapshot.index.forEach { (key, model) -> index.put(key, encodeModel(model)) }
        put("index", index)
    }.toString()

    fun decodeModelsDev(text: String): Pair<ModelsDevSnapshot, Long>? {
        // Unparseable text or a version mismatch returns null, so the caller sees no cached
        // snapshot at all.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (root.optInt("version") != VERSION) return null

        val providers = buildMap {
            val obj = root.optJSONObject("providers")
            if (obj != null) {
                for (id in obj.keys()) {
                    val p = obj.optJSONObject(id) ?: continue
                    // The name falls back to the key, and a blank api becomes null.
                    put(id, ModelsDevProvider(
                        id = id,
                        name = p.optString("name", id),
                        api = p.optString("api").takeIf { it.isNotBlank() },
                        models = p.optJSONArray("models").models(),
                    ))
                }
            }
        }
        val index = HashMap<String, ModelInfo>().apply {
            val obj = root.optJSONObject("index")
            if (obj != null) for (key in obj.keys()) {
                val m = obj.optJSONObject(key) ?: continue
                // Index entries whose model does not decode are left out, so the decoded index can
                // have fewer keys than the stored one.
                decodeModel(m)?.let { put(key, it) }
            }
        }
        // fetchedAt travels beside the snapshot rather than inside it.
        return ModelsDevSnapshot(providers, index) to root.optLong("fetchedAt")
    }

    // ── Cached live model lists ──

    fun encodeLive(live: Map<String, LiveList>): String = JSONObject().apply {
        put("version", VERSION)
        val providers = JSONObject()
        live.forEach { (id, list) ->
            providers.put(id, JSONObject().apply {
                put("fetchedAt", list.fetchedAt)
                put("models", JSONArray(list.models.map(::encodeModel)))
            })
        }
        put("providers", providers)
    }.toString()

    fun decodeLive(text: String): Map<String, LiveList> {
        // Every failure returns an empty map, which is the same result as having no cached lists.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return emptyMap()
        if (root.optInt("version") != VERSION) return emptyMap()
        val obj = root.optJSONObject("providers") ?: return emptyMap()
        return buildMap {
            for (id in obj.keys()) {
                val p = obj.optJSONObject(id) ?: continue
                put(id, LiveList(
                    models = p.optJSONArray("models").models(),
                    fetchedAt = p.optLong("fetchedAt"),
                ))
            }
        }
    }

    // ── helpers ──

    private fun JSONArray?.models(): List<ModelInfo> {
        if (this == null) return emptyList()
        // Non-object elements and models without an id are skipped, so a single bad entry does not
        // lose the rest of the list.
        return (0 until length()).mapNotNull { optJSONObject(it)?.let(::decodeModel) }
    }

    // Only genuine string elements are kept; other values are skipped.
    private fun JSONArray.strings(): List<String> =
        (0 until length()).mapNotNull { opt(it) as? String }
}
