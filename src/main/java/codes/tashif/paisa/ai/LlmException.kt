package codes.tashif.paisa.ai

/**
 * Failure talking to a provider. [failure] says what happened.
 *
 * [retryable] is true only for an HTTP 429 or a 5xx status.
 */
open class LlmException(
    message: String,
    val failure: LlmFailure = LlmFailure.CONFIG,
    val status: Int = 0,
    cause: Throwable? = null,
) : Exception(message, cause) {
    val retryable: Boolean
        get() = when (failure) {
            // Status only counts for HTTP failures. For example, 429 and 503 retry but 404 does
            // not, and TIMEOUT never does.
            LlmFailure.HTTP -> status == 429 || status >= 500
            else -> false
        }
}
