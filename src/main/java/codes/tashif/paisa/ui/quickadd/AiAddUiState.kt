package codes.tashif.paisa.ui.quickadd

import codes.tashif.paisa.ai.QuickAddFailure

/** State for AI quick-add. Pure data; [AiAddViewModel] drives it. */
data class AiAddUiState(
    /** The typed free-text note. */
    val note: String = "",
    /** Attached files. */
    val files: List<AttachedFile> = emptyList(),
    /** A recorded voice clip, if any. */
    val voice: VoiceClip? = null,
    /** The transcript of [voice], if any. */
    val transcript: String? = null,
    /** What's happening right now, or `null` when idle. */
    val busy: AiBusy? = null,
    /** True once a draft batch is ready for review. */
    val reviewing: Boolean = false,
    /** The draft rows being reviewed. */
    val rows: List<AiDraftRow> = emptyList(),
    /** Failures reported while drafting. */
    val failures: List<QuickAddFailure> = emptyList(),
    /** User-facing error message. */
    val error: String? = null,
) {
    /** Drafting is possible when there's anything at all to interpret. */
    val canDraft: Boolean get() = busy == null && (note.isNotBlank() || files.isNotEmpty() || voice != null)

    /**
     * Counts rows whose selected flag is set, so it is zero for an empty batch and never exceeds
     * the size of rows.
     */
    val selectedCount: Int get() = rows.count { it.selected }

    /** True while busy or reviewing. */
    val inProgress: Boolean get() = busy != null || reviewing
}
