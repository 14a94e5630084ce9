package codes.tashif.paisa.ai.ladder

import codes.tashif.paisa.ai.provider.LlmCall

/** A rung turned into something runnable, or the reason it can't run. */
sealed interface ResolvedRung {
    /** Names the rung in results and failures. */
    val label: String

    /** A rung that can't run; it is recorded as skipped. */
    data class Skip(override val label: String, val reason: String) : ResolvedRung
    /**
     * The runner checks input against the call, then runs it with the caller.
     */
    data class Ready(val call: LlmCall, override val label: String) : ResolvedRung
}
