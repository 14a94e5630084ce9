package codes.tashif.paisa.ai

/** The outcome line of a provider test, shown as a success or an error card. */
data class AiTestResult(val message: String, val isError: Boolean)
