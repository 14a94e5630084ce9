package codes.tashif.paisa.ai

/**
 * Drafts and failures sit side by side, so one run can return some of each.
 */
data class QuickAddResult(
    val drafts: List<SourcedDraft>,
    val failures: List<QuickAddFailure>,
    /** human-readable rendering of the inputs */
    val transcript: String? = null,
)
