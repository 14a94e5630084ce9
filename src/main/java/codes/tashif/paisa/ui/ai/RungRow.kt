package codes.tashif.paisa.ui.ai

import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel

/** One editable rung row in the AI settings: a single model plus its controls. */
data class RungRow(
    val number: Int,
    val modelName: String,
    val providerName: String,
    /** ID used to resolve the provider's logo. */
    val logoProviderId: String,
    /** Whether this is a custom user-added provider. */
    val customProvider: Boolean,
    /** Effective thinking level; null when none applies. */
    val thinking: ThinkingLevel?,
    /** Thinking levels to offer in the picker. */
    val thinkingChoices: List<ThinkingLevel>,
    val routeMode: RouteMode,
    /** Routing modes offered for this rung. */
    val routeChoices: List<RouteMode>,
    /** Warning shown for this rung, or null when there is none. */
    val warning: String?,
    val canMoveUp: Boolean,
    val canMoveDown: Boolean,
)
