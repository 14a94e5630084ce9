package codes.tashif.paisa.ui.ai

/**
 * Navigation routes inside the AI tab.
 */
internal object AiRoute {
    const val OVERVIEW = "overview"

    /** Route of the default ladder. */
    const val DEFAULT = "default"

    /** Prefix of a per-service ladder route. */
    const val LADDER = "ladder:"
    /**
     * Ends in a colon like LADDER, so it is a prefix, not a full route.
     */
    const val PROVIDER = "provider:"
}
