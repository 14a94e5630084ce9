/*
 * Runs the AI quick-add screen. The user gathers a note, a voice clip and files into one
 * AiAddUiState. draft() sends them to QuickAddService along with today's date, the currency, the
 * category names and the account descriptions. The drafts that come back become editable rows,
 * each matched to a category id and an account id and flagged when it resembles a saved
 * transaction. refine() rewrites those rows through the model, and save() checks the selected rows
 * before handing them to saveDrafts. The latest model request is kept in job so cancel() and
 * reset() can stop it, and a non-null busy blocks refine and save.
 */
package codes.tashif.paisa.ui.quickadd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.ai.QuickAddContext
import codes.tashif.paisa.ai.QuickAddService
import codes.tashif.paisa.ai.SourcedDraft
import codes.tashif.paisa.ai.TransactionDraft
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.Category
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.statement.StatementSource
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class AiAddViewModel(
    private val quickAdd: QuickAddService,
    private val accountRepository: AccountRepository,
    private val categoryRepository: CategoryRepository,
    internal val transactionRepository: TransactionRepository,
    private val settingsRepository: SettingsRepository,
    internal val snackbarManager: SnackbarManager,
    private val appLockGuard: AppLockGuard,
) : ViewModel() {

    /**
     * Every change goes through update, so a change made from a coroutine cannot overwrite one
     * made at the same moment from the screen.
     */
    internal val _state = MutableStateFlow(AiAddUiState())
    val state: StateFlow<AiAddUiState> = _state.asStateFlow()

    /** False when no model is configured. */
    fun canRun(): Boolean = quickAdd.canRun()

    fun canHear(): Boolean = quickAdd.canHear()

    /**
     * Tells the app lock that an external activity is being opened rather
     * than the app being left.
     */
    fun onExternalActivityLaunched() {
        appLockGuard.onExternalActivityLaunched()
    }

    fun setNote(note: String) = _state.update { it.copy(note = note) }

    /** Attaches the files the user picked. */
    fun addFiles(sources: List<StatementSource>) {
        // Runs in viewModelScope, so attaching stops if the view model is cleared.
        viewModelScope.launch { attachSources(sources) }
    }

    fun setVoice(clip: VoiceClip) {
        _state.update { it.copy(voice = clip) }
    }

    fun removeVoice() {
        // The transcript is what the AI heard from the clip, so it is dropped together with the
        // clip.
        _state.update { it.copy(voice = null, transcript = null) }
    }

    fun removeFile(id: Int) {
        _state.update { s -> s.copy(files = s.files.filterNot { it.id == id }) }
    }

    /**
     * Sends the note, voice clip and any files to the model. Nothing is
     * saved; the result comes back for the user to confirm.
     */
    fun draft() {
        // The request uses this snapshot, so edits to the note or attachments made while drafting
        // do not change what is sent.
        val s0 = _state.value
        if (!s0.canDraft) return
        if (!quickAdd.canRun()) {
            _state.update { it.copy(error = NO_MODEL) }
            return
        }

        // Clears the failures, error and transcript of the last attempt so they do not show beside
        // the new one.
        _state.update { it.copy(busy = AiBusy.DRAFTING, failures = emptyList(), error = null, transcript = null) }
        job = viewModelScope.launch {
            try {
                val ctx = buildContext()
                // Prepares the voice clip off the main thread.
                val audio = s0.voice?.let { clip -> withContext(Dispatchers.Default) { clipToAudio(clip) } }
                val sources = s0.files.map { it.source }

                val result = quickAdd.draft(s0.note, sources, ctx, audio)
                if (result.drafts.isEmpty()) {
                    // Counts the files plus the voice clip; a lone failure's bare message is used
                    // only when at most one thing was attached.
                    val attachments = s0.files.size + (if (s0.voice != null) 1 else 0)
                    val onlyFailure = result.failures.singleOrNull()
                    // With two files where only scan.pdf failed, the reason reads "scan.pdf:
                    // <message>". Without failures it falls back to the transcript message, then
                    // to the generic hint.
                    val reason = onlyFailure?.takeIf { attachments <= 1 }?.message
                        ?: result.failures.toList().takeIf { it.isNotEmpty() }?.let { fs ->
                            // Lists each failure with the file it came from.
                            fs.joinToString("\n") { "${it.origin}: ${it.message}" }
                        }
                        ?: result.transcript?.let {
                            "No payment in what the AI heard: \"$it\". Say an amount and what it was for."
                        }
                        ?: "The AI didn't find any transactions in that. Add an amount, or try a clearer photo."
                    _state.update { it.copy(busy = null, transcript = result.transcript, error = reason) }
                    return@launch
                }

                // Building rows looks up categories and accounts and checks for duplicates;
                // setting reviewing moves the screen to the review list.
                val rows = result.drafts.toRows()
                _state.update {
                    it.copy(
                        busy = null,
                        reviewing = true,
                        rows = rows,
                        failures = result.failures,
                        transcript = result.transcript,
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so the coroutine ends as cancelled instead of showing cancellation as
                // an error.
                throw cancelled
            } catch (e: Exception) {
                // Show the failure; the note stays as it was so it can be sent again.
                _state.update { it.copy(busy = null, error = e.message ?: "Couldn't reach the AI") }
            }
        }
    }

    /** Applies a request the user made in plain words to the drafts on screen. */
    fun refine(instruction: String) {
        val s0 = _state.value
        // Refining needs a non-blank request, no request in flight and at least one row.
        if (instruction.isBlank() || s0.busy != null || s0.rows.isEmpty()) return

        _state.update { it.copy(busy = AiBusy.REFINING, error = null) }
        job = viewModelScope.launch {
            try {
                val accounts = accountRepository.allAccounts.first()
                val categories = categoryRepository.getAllCategories().first()
                // Row ids are turned back into names for the model; a row with no amount is sent
                // as 0.0.
                val current = s0.rows.map { it.toDraft(accounts, categories) }

                val revised = quickAdd.refine(instruction, current, buildContext())
                if (revised.isEmpty()) {
                    _state.update { it.copy(busy = null, error = "The AI sent back nothing. Your drafts are as they were.") }
                    return@launch
                }

                // Refined drafts keep the origin only when every current row shares one. Rows from
                // a.jpg and b.pdf come back as "Refined". New keys are assigned, selection is
                // recomputed from the duplicate check, and earlier failures stay in state.
                val rows = revised.map { SourcedDraft(it, s0.rows.map { r -> r.origin }.distinct().singleOrNull() ?: "Refined") }.toRows()
                _state.update { it.copy(busy = null, rows = rows) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                _state.update { it.copy(busy = null, error = e.message ?: "Couldn't reach the AI") }
            }
        }
    }

    /** Stops a request that has not come back yet. */
    fun cancel() {
        // A cancelled request rethrows without touching state, so the busy flag is cleared here.
        job?.cancel()
        job = null
        _state.update { it.copy(busy = null) }
    }

    fun updateRow(row: AiDraftRow) =
        _state.update { s -> s.copy(rows = s.rows.map { if (it.key == row.key) row else it }) }

    fun removeRow(key: Int) {
        _state.update { s ->
            val rows = s.rows.filterNot { it.key == key }
            // Removing the last row leaves review mode.
            s.copy(rows = rows, reviewing = rows.isNotEmpty())
        }
    }

    fun setAllSelected(selected: Boolean) =
        _state.update { s -> s.copy(rows = s.rows.map { it.copy(selected = selected) }) }

    /**
     * The note, voice clip and files are kept, so the user can edit them and draft again.
     */
    fun backToNote() =
        _state.update { it.copy(reviewing = false, rows = emptyList(), failures = emptyList()) }

    fun clearError() = _state.update { it.copy(error = null) }

    fun save(onSaved: () -> Unit) {
        val s0 = _state.value
        // Saving is ignored while any request runs, including a save already started.
        if (s0.busy != null) return
        val rows = s0.rows.filter { it.selected }

        if (rows.isEmpty()) {
            _state.update { it.copy(error = "Pick at least one transaction to save") }
            return
        }

        // Every selected row needs an amount, a category and an account.
        val missing = rows.firstOrNull { it.amount == null || it.categoryId == null || it.accountId == null }
        if (missing != null) {
            val what = when {
                missing.amount == null -> "an amount"
                missing.categoryId == null -> "a category"
                else -> "an account"
            }
            val name = missing.title.ifBlank { "Untitled" }
            _state.update { it.copy(error = "\"$name\" needs $what") }
            return
        }

        _state.update { it.copy(busy = AiBusy.SAVING, error = null) }
        // Not stored in job, so cancel() and reset() do not stop a save.
        viewModelScope.launch { saveDrafts(rows, onSaved) }
    }

    /**
     * The coroutine of the latest draft or refine call.
     */
    private var job: Job? = null

    /** Key for the next drafted row or attached file. */
    internal var nextKey = 0

    /** Stops any request and starts over with an empty state. */
    fun reset() {
        job?.cancel()
        // job still refers to the cancelled coroutine until the next draft or refine replaces it.
        _state.value = AiAddUiState()
    }

    private suspend fun buildContext(): QuickAddContext {
        val categories = categoryRepository.getAllCategories().first()
        val accounts = accountRepository.allAccounts.first()
        val now = nowMillis()
        val settings = settingsRepository.getSettings()
        // The currency falls back to "₹" when no settings are stored; the date is given in
        // year-month-day form and the weekday by name.
        return QuickAddContext(
            today = formatDate(now, "yyyy-MM-dd"),
            weekday = formatDate(now, "EEEE"),
            currency = settings?.currency ?: "₹",
            expenseCategories = categories.filter { it.type == "expense" }.map { it.name },
            incomeCategories = categories.filter { it.type == "income" }.map { it.name },
            accounts = accounts.map { it.describe() },
        )
    }

    private suspend fun List<SourcedDraft>.toRows(): List<AiDraftRow> {
        val categories = categoryRepository.getAllCategories().first()
        val accounts = accountRepository.allAccounts.first()
        // Prefers the account marked default, then the first account; it is null when there are no
        // accounts.
        val defaultAccount = accounts.firstOrNull { account -> account.isDefault } ?: accounts.firstOrNull()
        // Computed once, so every draft without a time gets the same time.
        val fallbackTime = formatDate(nowMillis(), "HH:mm")

        return map { sourced ->
            val draft = sourced.draft
            // Flags a draft that looks like a transaction already saved.
            val duplicate = transactionRepository.findSimilarTransaction(
                amount = draft.amount,
                type = draft.type,
                dateIso = draft.date,
                windowDays = 1,
            )

            AiDraftRow(
                key = nextKey++,
                selected = duplicate == null,
                type = draft.type,
                amountText = formatAmount(draft.amount),
                title = draft.title,
                note = draft.note,
                date = draft.date,
                time = draft.time ?: fallbackTime,
                categoryId = matchCategory(draft, categories),
                accountId = matchAccount(draft.accountName, accounts) ?: defaultAccount?.id,
                origin = sourced.origin,
                duplicateNote = duplicate?.let {
                    // Labels the match by merchant, else by its note, else "a transaction", and
                    // shows the first ten characters of its date.
                    val label = it.merchantName ?: it.note.ifBlank { "a transaction" }
                    "Looks like $label on ${it.transactionDate.take(10)}"
                },
            )
        }
    }

    /** Finds a category of the draft's type by name, falling back to the first one. */
    private suspend fun matchCategory(draft: TransactionDraft, categories: List<Category>): Int? {
        // Only categories of the draft's type are tried: the exact name, then the repository's
        // canonical form of it, then a name resolved from the title, then the first category of
        // that type. The result is null only when that type has no categories.
        val sameType = categories.filter { it.type == draft.type }
        return (
            sameType.find(draft.categoryName)
                ?: sameType.find(draft.categoryName?.let { categoryRepository.canonicalizeCategoryName(it, draft.type) })
                ?: sameType.find(categoryRepository.resolveCategoryName(draft.title, draft.type))
                ?: sameType.firstOrNull()
            )?.id
    }

    /**
     * Compares case-insensitively after trimming the wanted name only; a null name finds nothing.
     */
    private fun List<Category>.find(name: String?) =
        name?.let { wanted -> firstOrNull { it.name.equals(wanted.trim(), ignoreCase = true) } }

    /** Finds the account the model named, by name, description or partial name. */
    private fun matchAccount(name: String?, accounts: List<Account>): Int? {
        // A null or blank name yields null, and toRows then uses the default account.
        val wanted = name?.trim()?.lowercase()?.ifEmpty { null } ?: return null
        // Tries the exact name, then the full description sent to the model, then containment
        // either way. Wanted "cash wallet" matches an account named "Cash".
        return (
            accounts.firstOrNull { it.name.lowercase() == wanted }
                ?: accounts.firstOrNull { it.describe().lowercase() == wanted }
                ?: accounts.firstOrNull { wanted.contains(it.name.lowercase()) || it.name.lowercase().contains(wanted) }
            )?.id
    }

    /**
     * Used by refine to send the rows back to the model in the same form they arrived in.
     */
    private fun AiDraftRow.toDraft(accounts: List<Account>, categories: List<Category>): TransactionDraft =
        TransactionDraft(
            amount = amount ?: 0.0,
            type = type,
            title = title,
            note = note,
            date = date,
            time = time,
            categoryName = categories.firstOrNull { it.id == categoryId }?.name,
            accountName = accounts.firstOrNull { it.id == accountId }?.name,
        )

    companion object {
        const val NO_MODEL = "Add a model and save its key in AI settings first."

        // Joins only the non-null parts. An account named Salary with only last four digits 1234
        // gives "Salary (ending 1234)", and one with all three null gives "Salary ()".
        private fun Account.describe(): String {
            val kind = listOfNotNull(type, bankName, accountLast4?.let { "ending $it" }).joinToString(", ")
            return "$name ($kind)"
        }

        // Whole amounts drop the decimals: 250.0 gives "250". Others are rounded to cents and
        // split: 12.5 gives 1250, printed "12.50", 3.456 gives 346, printed "3.46", and 9.999
        // gives 1000, printed "10.00".
        fun formatAmount(amount: Double): String =
            if (amount == floor(amount)) amount.toLong().toString()
            else "${round(amount * 100).toLong() / 100}.${(round(amount * 100).toLong() % 100).toString().padStart(2, '0')}"
    }
}
