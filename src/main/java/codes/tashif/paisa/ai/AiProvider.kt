package codes.tashif.paisa.ai

/** The provider kinds of the legacy single-provider settings, each with the model it used by default. */
enum class AiProvider(val defaultModel: String) {
    GEMINI("gemini-2.5-flash"),
    ANTHROPIC("claude-haiku-4-5"),
    OPENAI_COMPATIBLE("gpt-4o-mini"),
}
