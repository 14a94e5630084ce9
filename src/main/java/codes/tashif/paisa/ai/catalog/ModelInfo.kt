package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel

/**
 * A model as Paisa knows it — enough to build a capability-honest picker.
 *
 * - [input] null = unknown (NOT "text only"). The UI must show nothing rather than
 *   wrongly disable a feature when the catalog doesn't say.
 * - [reasoningLevels] are the levels the model's own card advertises; null = no info.
 *   Never exposed directly as choices — see [thinkingChoices].
 * - [budgetThinking] is true when the model takes a token budget for thinking; it widens
 *   the offered levels for non-Anthropic styles.
 */
data class ModelInfo(
    val id: String,
    val name: String = id,
    /** Input modalities (text/image/pdf/audio/video), or null when unknown. */
    val input: Set<String>? = null,
    val reasoning: Boolean? = null,
    val reasoningLevels: List<ThinkingLevel>? = null,
    val budgetThinking: Boolean = false,
    /** Lowest thinking budget, when known; 0 also allows [ThinkingLevel.NONE]. */
    val budgetMin: Int? = null,
    val budgetMax: Int? = null,
    val contextWindow: Int? = null,
    val outputLimit: Int? = null,
    /** Routes that serve this model on its provider. */
    val routeModes: List<RouteMode> = emptyList(),
    val alias: Boolean = false,
    /** Upstream lab id ("anthropic", ...) when known. */
    val upstream: String? = null,
    val source: ModelSource = ModelSource.MODELS_DEV,
) {
    /**
     * A null input set stays null here, so callers can tell "unknown" apart from "not accepted".
     */
    val acceptsImage: Boolean? get() = input?.let { it.contains("image") }
    val acceptsPdf: Boolean? get() = input?.let { it.contains("pdf") }
    val acceptsAudio: Boolean? get() = input?.let { it.contains("audio") }

    /** Levels safe to offer for [style]; empty when the model is non-reasoning. */
    fun thinkingChoices(style: ApiStyle): List<ThinkingLevel> {
        // An unknown reasoning flag (null) is treated like false, so nothing is offered.
        if (reasoning != true) return emptyList()
        val levels = reasoningLevels
            ?: return ThinkingLevel.FALLBACK // reasoning, levels unknown: rely on the signal
        val out = levels.toMutableSet()
        if (budgetThinking && style != ApiStyle.ANTHROPIC) {
            // Budget drivers also get the fallback level set; NONE only when the budget may be zero.
            out += ThinkingLevel.FALLBACK
            // An unknown budgetMin (null) does not add NONE; only a known zero does.
            if (budgetMin == 0) out += ThinkingLevel.NONE
        }
        // Output follows ThinkingLevel declaration order, not card order, and the set drops levels
        // that appear both on the card and in the fallback.
        return ThinkingLevel.entries.filter { it in out }
    }

    /** Fold [other]'s fields in, keeping this entry's known values. */
    fun enrichedBy(other: ModelInfo?): ModelInfo {
        if (other == null) return this
        // id, routeModes, alias, upstream and source always stay this entry's; budgetThinking is
        // true if either side says so.
        return copy(
            name = if (name == id) other.name else name,
            input = input ?: other.input,
            reasoning = reasoning ?: other.reasoning,
            reasoningLevels = reasoningLevels ?: other.reasoningLevels,
            budgetThinking = budgetThinking || other.budgetThinking,
            budgetMin = budgetMin ?: other.budgetMin,
            budgetMax = budgetMax ?: other.budgetMax,
            contextWindow = contextWindow ?: other.contextWindow,
            outputLimit = outputLimit ?: other.outputLimit,
        )
    }
}
