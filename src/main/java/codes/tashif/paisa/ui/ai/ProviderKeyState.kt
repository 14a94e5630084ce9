package codes.tashif.paisa.ui.ai

import codes.tashif.paisa.ai.AiTestResult

/** UI state for one AI provider's key settings. */
data class ProviderKeyState(
    val key: String,
    val hasKey: Boolean,
    val baseUrl: String?,
    val baseUrlHint: String,
    val baseUrlError: String?,
    val keyLabel: String,
    val testResult: AiTestResult?,
)
