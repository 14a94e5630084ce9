/*
 * Holds fixed model catalogs for three provider ids, "openai", "anthropic" and "google", and hands
 * them out through forProvider, which returns an empty list for any other id. The capability sets
 * below are shared by every entry, and each entry is tagged BUILT_IN.
 */
package codes.tashif.paisa.ai.catalog

import codes.tashif.paisa.ai.provider.ThinkingLevel

/**
 * Model catalogs compiled into the app, keyed by provider id.
 */
object BuiltInModels {
    /**
     * Input kinds for models that take text and images but not PDFs; here only gpt-5-mini uses it.
     */
    private val vision = setOf("text", "image")
    /**
     * The vision set plus "pdf"; every entry except gpt-5-mini uses it.
     */
    private val visionPdf = setOf("text", "image", "pdf")

    /**
     * Anthropic entries set budgetThinking with an empty reasoningLevels list and an outputLimit
     * of 64_000, while gemini-2.5-flash pairs a budget range of 0 to 24576 with ThinkingLevel.NONE
     * as its only level.
     */
    private val all: Map<String, List<ModelInfo>> = mapOf(
        "openai" to listOf(
            ModelInfo("gpt-4o-mini", "GPT-4o mini", visionPdf, reasoning = false, source = ModelSource.BUILT_IN),
            ModelInfo("gpt-4.1-mini", "GPT-4.1 mini", visionPdf, reasoning = false, source = ModelSource.BUILT_IN),
            ModelInfo(
                "gpt-5-mini", "GPT-5 mini", vision, reasoning = true,
                reasoningLevels = listOf(ThinkingLevel.MINIMAL, ThinkingLevel.LOW, ThinkingLevel.MEDIUM, ThinkingLevel.HIGH),
                source = ModelSource.BUILT_IN,
            ),
        ),
        "anthropic" to listOf(
            ModelInfo(
                "claude-haiku-4-5", "Claude Haiku 4.5", visionPdf,
                reasoning = true, reasoningLevels = emptyList(), budgetThinking = true,
                outputLimit = 64_000, source = ModelSource.BUILT_IN,
            ),
            ModelInfo(
                "claude-sonnet-4-5", "Claude Sonnet 4.5", visionPdf,
                reasoning = true, reasoningLevels = emptyList(), budgetThinking = true,
                outputLimit = 64_000, source = ModelSource.BUILT_IN,
            ),
        ),
        "google" to listOf(
            ModelInfo(
                "gemini-2.5-flash", "Gemini 2.5 Flash", visionPdf, reasoning = true,
                reasoningLevels = listOf(ThinkingLevel.NONE), budgetThinking = true,
                budgetMin = 0, budgetMax = 24576, source = ModelSource.BUILT_IN,
            ),
            ModelInfo("gemini-2.0-flash", "Gemini 2.0 Flash", visionPdf, reasoning = false, source = ModelSource.BUILT_IN),
        ),
    )

    /** Models for [id], or empty for providers with no built-in catalog. */
    fun forProvider(id: String): List<ModelInfo> = all[id].orEmpty()
}
