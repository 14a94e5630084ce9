package codes.tashif.paisa.ai.provider

/**
 * Sends one [LlmRequest] to a resolved [LlmCall] and returns the model's reply text.
 */
fun interface ModelCaller {
    /**
     * A single abstract method, so a lambda can serve as a caller.
     */
    suspend fun complete(call: LlmCall, request: LlmRequest): String
}
