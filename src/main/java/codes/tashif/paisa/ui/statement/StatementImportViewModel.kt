/*
 * Runs statement import as a state machine held in _statementUiState, moving through Idle,
 * Extracting, Preview, Success and Error. extractStatements sends the picked sources with a
 * QuickAddContext to the extraction service and checks each draft against a similar same-day
 * transaction. It then posts a preview and a notification. The screen edits the preview through
 * updateStatementPreview, and commitStatementImport writes the selected rows into one account. A
 * single job is tracked: a new extraction cancels it, and resetStatementUi cancels it and returns
 * to Idle.
 */
package codes.tashif.paisa.ui.statement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.QuickAddContext
import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.statement.StatementExtractionService
import codes.tashif.paisa.statement.StatementImportUseCase
import codes.tashif.paisa.statement.StatementNotifier
import codes.tashif.paisa.statement.StatementSource
import codes.tashif.paisa.ui.ai.AiSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Drives the statement import screen: pick files, read them with the AI, preview, import. */
class StatementImportViewModel(
    private val notifier: StatementNotifier,
    private val accountRepository: AccountRepository,
    private val categoryRepository: CategoryRepository,
    private val transactionRepository: TransactionRepository,
    private val settingsRepository: SettingsRepository,
    aiRepository: AiRepository,
    private val extraction: StatementExtractionService,
    private val ladderRunner: AiLadderRunner,
    private val importUseCase: StatementImportUseCase,
    private val snackbarManager: SnackbarManager,
    private val appLockGuard: AppLockGuard,
) : ViewModel() {

    private val _statementUiState = MutableStateFlow<StatementUiState>(StatementUiState.Idle)
    val statementUiState: StateFlow<StatementUiState> = _statementUiState.asStateFlow()

    /**
     * The AI summary is rebuilt whenever ladders, providers or catalog change.
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves, and
     * AiSummary() is the value until then.
     */
    val aiSummary: StateFlow<AiSummary> =
        combine(aiRepository.ladders, aiRepository.providers, aiRepository.catalog) { ladders, providers, catalog ->
            AiSummary.of(ladders, providers, catalog)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AiSummary())

    val accounts: StateFlow<List<Account>> =
        accountRepository.allAccounts.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val settings: StateFlow<Settings?> =
        settingsRepository.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * The current extraction or import, so that a reset or a new extraction can cancel it.
     */
    private var job: Job? = null

    fun onExternalActivityLaunched() = appLockGuard.onExternalActivityLaunched()

    /**
     * Cancels any running work before setting Idle, so a finishing job cannot overwrite the reset
     * state.
     */
    fun resetStatementUi() {
        job?.cancel()
        job = null
        _statementUiState.value = StatementUiState.Idle
    }

    /** Reads the picked files into a preview. */
    fun extractStatements(sources: List<StatementSource>) {
        // An empty pick is ignored, and the state stays as it was.
        if (sources.isEmpty()) return
        // With no runnable model, the state becomes Error(NO_MODEL) without launching or
        // cancelling anything.
        if (!ladderRunner.canRun(AiService.STATEMENT_IMPORT)) {
            _statementUiState.value = StatementUiState.Error(NO_MODEL)
            return
        }
        job?.cancel()
        // Shows progress at once: 0 of 0 chunks on file 1 of n, until the service's first report.
        _statementUiState.value = StatementUiState.Extracting(0, 0, 1, sources.size)
        job = viewModelScope.launch {
            try {
                // Each progress report replaces the state with fresh chunk and file counts.
                val result = extraction.extract(sources, context()) { p ->
                    _statementUiState.value = StatementUiState.Extracting(p.completedChunks, p.totalChunks, p.currentFile, p.totalFiles)
                }
                // With no drafts, the failures are joined one per line, for example ["a", "b"]
                // gives "a\nb". If there are no failures either, a fixed message is used.
                if (result.drafts.isEmpty()) {
                    val message = result.failures.joinToString("\n").ifEmpty { "No transactions found in that statement" }
                    _statementUiState.value = StatementUiState.Error(message)
                    notifier.notifyFailed(message)
                    return@launch
                }
                val rows = result.drafts.mapIndexed { index, draft ->
                    val match = transactionRepository.findSimilarTransaction(draft.amount, draft.type, draft.date, windowDays = 0)
                    // The match label uses the merchant name, then the note, then "A transaction"
                    // if the note is blank, followed by the first ten characters of the
                    // transaction date.
                    StatementRow(index, draft, match = match?.let { "${it.merchantName ?: it.note.ifBlank { "A transaction" }} on ${it.transactionDate.take(10)}" })
                }
                _statementUiState.value = StatementUiState.Preview(rows, result.failures)
                notifier.notifyReady(rows.size)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                val message = e.message ?: "Couldn't read the statement"
                _statementUiState.value = StatementUiState.Error(message)
                notifier.notifyFailed(message)
            }
        }
    }

    fun updateStatementPreview(preview: StatementUiState.Preview) {
        // Edits are taken only while a preview is showing, so an edit arriving after import or
        // reset is dropped.
        if (_statementUiState.value is StatementUiState.Preview) _statementUiState.value = preview
    }

    /** Imports the selected rows into [accountId], or the default account when it is null. */
    fun commitStatementImport(accountId: Int?) {
        // Without a preview there is nothing to import.
        val preview = _statementUiState.value as? StatementUiState.Preview ?: return
        // The import becomes the tracked job, so resetStatementUi can cancel it.
        job = viewModelScope.launch {
            try {
                val all = accountRepository.allAccounts.first()
                // The account is chosen by the given id, else the default account, else the first
                // one. A null accountId matches no id and falls through to the default.
                val account = all.firstOrNull { it.id == accountId } ?: all.firstOrNull { it.isDefault } ?: all.firstOrNull()
                if (account == null) {
                    _statementUiState.value = StatementUiState.Error("Add an account first")
                    return@launch
                }
                val picked = preview.rows.filter { it.selected }
                val result = importUseCase.import(picked.map { it.draft }, account.id)
                _statementUiState.value = StatementUiState.Success(
                    result.imported, result.duplicates, result.skipped + preview.rows.size - picked.size,
                )
                // The snackbar appears only when at least one row was imported.
                if (result.imported > 0) snackbarManager.show("Imported ${result.imported} transactions")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                _statementUiState.value = StatementUiState.Error(e.message ?: "Couldn't import")
            }
        }
    }

    /**
     * Builds the context the extraction receives. It holds today's date as yyyy-MM-dd and the
     * weekday name, the currency with "₹" when settings are missing, and category names split by
     * their "expense" and "income" type strings. No accounts are included.
     */
    private suspend fun context(): QuickAddContext {
        val categories = categoryRepository.getAllCategories().first()
        val now = nowMillis()
        return QuickAddContext(
            today = formatDate(now, "yyyy-MM-dd"),
            weekday = formatDate(now, "EEEE"),
            currency = settingsRepository.getSettings()?.currency ?: "₹",
            expenseCategories = categories.filter { it.type == "expense" }.map { it.name },
            incomeCategories = categories.filter { it.type == "income" }.map { it.name },
            accounts = emptyList(),
        )
    }

    companion object {
        const val NO_MODEL = "Add a model and save its key in AI settings first."
    }
}
