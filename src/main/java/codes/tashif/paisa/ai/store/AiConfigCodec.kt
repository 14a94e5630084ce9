/*
 * Converts an AiConfig to and from one JSON string. encode writes every field, putting the default
 * ladder and each service ladder together in one "ladders" object keyed by "default" or the
 * service id. decode reads the same keys back. Missing parts become empty values, and bad entries
 * are dropped one by one, so one broken entry does not discard the rest.
 */
package codes.tashif.paisa.ai.store

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.CustomProvider
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel

/**
 * Compact JSON codec for [AiConfig]. Blank or unparseable input decodes to the default config,
 * and malformed entries (e.g. a rung without provider or model) are skipped.
 */
object AiConfigCodec {

    private const val VERSION = 1
    /**
     * The default ladder uses this key inside the same "ladders" object that holds the service-id
     * keys.
     */
    private const val DEFAULT_KEY = "default"

    fun encode(config: AiConfig): String = JSONObject()
        .put("version", VERSION)
        .put("customProviders", JSONArray(config.customProviders.map { p ->
            JSONObject().put("id", p.id).put("name", p.name).put("style", p.style.id).put("baseUrl", p.baseUrl)
        }))
        .put("baseUrls", JSONObject(config.baseUrls))
        .put("ladders", JSONObject().apply {
            put(DEFAULT_KEY, rungs(config.defaultLadder))
            // Empty service ladders are written here, but decode filters them out, so an empty
            // override comes back as no override.
            config.serviceLadders.forEach { (svc, ladder) -> put(svc.id, rungs(ladder)) }
        })
        .put("manualModels", JSONObject().apply {
            config.manualModels.forEach { (provider, models) -> put(provider, JSONArray(models)) }
        })
        .put("legacyMigrated", config.legacyMigrated)
        .toString()

    fun decode(text: String?): AiConfig {
        if (text.isNullOrBlank()) return AiConfig() // nothing stored -> defaults
        // If parsing throws, runCatching turns the failure into null, and the whole config falls
        // back to defaults.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return AiConfig() // corrupt -> defaults

        // A provider with a blank id is dropped. A blank name falls back to the id, and an
        // unrecognised style falls back to ApiStyle.OPENAI.
        val customProviders = objects(root.optJSONArray("customProviders")).mapNotNull { o ->
            val id = o.optString("id").ifBlank { return@mapNotNull null }
            CustomProvider(
                id = id,
                name = o.optString("name").ifBlank { id },
                style = ApiStyle.fromId(o.optString("style")) ?: ApiStyle.OPENAI,
                baseUrl = o.optString("baseUrl"),
            )
        }
        // Blank URL values are removed, so a stored "" override decodes the same as no override.
        val baseUrls = root.optJSONObject("baseUrls")?.let { o ->
            o.keys().asSequence().associateWith { o.optString(it) }.filterValues { it.isNotBlank() }
        } ?: emptyMap()

        val ladders = root.optJSONObject("ladders")
        // Only keys that match an AiService entry are read, so unknown service keys in stored JSON
        // are ignored.
        val serviceLadders = AiService.entries
            .mapNotNull { svc -> ladders?.optJSONArray(svc.id)?.let { svc to rungs(it) } }
            .filter { it.second.isNotEmpty() }.toMap()
        // A provider key whose value is not an array still decodes, with an empty model list.
        val manualModels = root.optJSONObject("manualModels")?.let { o ->
            o.keys().asSequence().associateWith { strings(o.optJSONArray(it)) }
        } ?: emptyMap()
        val defaultLadder = ladders?.optJSONArray(DEFAULT_KEY)?.let { rungs(it) }.orEmpty()
        val legacyMigrated = root.optBoolean("legacyMigrated", false)

        return AiConfig(
            customProviders = customProviders,
            baseUrls = baseUrls,
            defaultLadder = defaultLadder,
            serviceLadders = serviceLadders,
            manualModels = manualModels,
            legacyMigrated = legacyMigrated,
        )
    }

    private fun rungs(list: List<Rung>): JSONArray = JSONArray(list.map { r ->
        val o = JSONObject()
            .put("provider", r.providerId)
            .put("model", r.modelId)
        // "thinking" is only written when set
        r.thinking?.let { o.put("thinking", it.wire) }
        o.put("mode", r.routeMode.wire)
    })

    /**
     * A rung needs both provider and model: {"provider":"p","model":""} is skipped. Thinking and
     * mode are passed to their fromWire parsers even when they are absent.
     */
    private fun rungs(array: JSONArray?): List<Rung> {
        return objects(array).mapNotNull { o ->
            val provider = o.optString("provider").ifBlank { return@mapNotNull null }
            val model = o.optString("model").ifBlank { return@mapNotNull null }
            Rung(
                providerId = provider,
                modelId = model,
                thinking = ThinkingLevel.fromWire(o.optString("thinking")),
                routeMode = RouteMode.fromWire(o.optString("mode")),
            )
        }
    }

    private fun objects(array: JSONArray?): List<JSONObject> {
        array ?: return emptyList()
        // Elements that are not objects are skipped, so [{}, 3] yields one object.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun strings(array: JSONArray?): List<String> {
        array ?: return emptyList()
        // The safe cast keeps only string elements, so ["a", 1, null] yields ["a"].
        return (0 until array.length()).mapNotNull { array.opt(it) as? String }
    }
}
