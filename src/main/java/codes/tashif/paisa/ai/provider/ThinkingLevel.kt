package codes.tashif.paisa.ai.provider

/**
 * Reasoning/thinking **level** — one vocabulary across every provider.
 *
 * These tokens ride [LlmCall.thinking], the [ModelInfo.reasoningLevels] capability
 * list, and each provider's wire shape; [wire] is the universal spelling.
 */
enum class ThinkingLevel(val wire: String, val label: String) {
    /**
     * Each wire value is the same string compared against the model's reasoning levels and sent as
     * `reasoning`.
     */
    NONE("none", "None"),
    MINIMAL("minimal", "Minimal"),
    LOW("low", "Low"),
    MEDIUM("medium", "Medium"),
    HIGH("high", "High"),
    XHIGH("xhigh", "Extra high"),
    MAX("max", "Max"),
    ;

    companion object {
        /** Fallback offer when a model's live metadata is unavailable. */
        val FALLBACK = listOf(LOW, MEDIUM, HIGH)

        /** Null level = "Auto" — no reasoning knob sent. */
        const val AUTO_LABEL = "Auto"

        fun fromWire(value: String?): ThinkingLevel? {
            val wire = value?.trim()?.lowercase()
            // Unlike RouteMode, an unknown value gives null, which means Auto with no reasoning
            // knob sent. " High " still gives HIGH.
            return entries.firstOrNull { it.wire == wire }
        }

        /** Human label for a level, where a null level means Auto. */
        fun label(level: ThinkingLevel?): String = level?.label ?: AUTO_LABEL
    }
}
