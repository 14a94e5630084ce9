package codes.tashif.paisa.ai.provider

/**
 * The request/response shape a provider speaks. [customStyles] are the ones a user can pick for a
 * custom endpoint.
 */
enum class ApiStyle(val id: String, val label: String) {
    OPENAI("openai", "OpenAI-compatible"),
    ANTHROPIC("anthropic", "Anthropic-compatible"),
    GEMINI("gemini", "Gemini-compatible"),
    RELAYROOM("relayroom", "RelayRoom");

    /** Whether this style can carry a PDF document. */
    val carriesPdf: Boolean get() = this != OPENAI

    /** Whether this style can carry a voice note. */
    val carriesAudio: Boolean get() = this != ANTHROPIC

    companion object {
        val customStyles: List<ApiStyle> = listOf(OPENAI, ANTHROPIC, GEMINI)

        fun fromId(id: String?): ApiStyle? = entries.firstOrNull { it.id == id }
    }
}
