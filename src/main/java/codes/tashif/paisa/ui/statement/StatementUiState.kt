package codes.tashif.paisa.ui.statement

import codes.tashif.paisa.ai.TransactionDraft

/** Where the statement import stands: Idle → Extracting → Preview → Success, or Error. */
sealed interface StatementUiState {
    data object Idle : StatementUiState

    data class Extracting(val completedChunks: Int, val totalChunks: Int, val currentFile: Int, val totalFiles: Int) :
        StatementUiState

    /** The rows read from the statement, for review before import; [failures] name files that gave none. */
    data class Preview(val rows: List<StatementRow>, val failures: List<String> = emptyList()) : StatementUiState

    data class Success(val imported: Int, val duplicates: Int, val skipped: Int) : StatementUiState

    data class Error(val message: String) : StatementUiState
}

/** One previewed row. [match] describes a saved transaction that looks the same, if any. */
data class StatementRow(val key: Int, val draft: TransactionDraft, val selected: Boolean = true, val match: String? = null)
