package codes.tashif.paisa.ai.ladder

/** What [LadderRunner] hands back when a rung answered well. */
data class LadderResult(
    val text: String,
    val rung: Rung,
    /** The label of the rung that answered. */
    val label: String,
    /** Rungs that were tried or skipped before this one took over. In ladder order. */
    val failures: List<RungFailure>,
)
