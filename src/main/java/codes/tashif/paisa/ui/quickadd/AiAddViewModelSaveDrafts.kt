/*
 * Saves each picked draft row as a manual transaction, then announces the count, resets the state
 * and calls onSaved; on failure it keeps the rows and shows the error.
 */
package codes.tashif.paisa.ui.quickadd

import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AiAddViewModel.saveDrafts(picked: List<AiDraftRow>, onSaved: () -> Unit) {
        try {
            // One timestamp serves as createdAt and updatedAt for every row in the batch.
            val createdAt = formatDate(nowMillis(), "yyyy-MM-dd'T'HH:mm:ss", )
            for (row in picked) {
                // Amount, category and account must be set; a null throws into the error branch,
                // and rows inserted before it are not undone here.
                transactionRepository.insertTransaction(
                    Transaction(
                        amount = row.amount!!, type = row.type, categoryId = row.categoryId!!,
                        accountId = row.accountId!!, note = row.note.trim(),
                        transactionDate = "${row.date}T${row.time}:00", createdAt = createdAt,
                        updatedAt = createdAt, merchantName = row.title.trim().ifBlank { null },
                        source = "manual",
                    ),
                )
            }
            snackbarManager.show(
                if (picked.size == 1) "Transaction saved" else "Saved ${picked.size} transactions",
            )
            _state.value = AiAddUiState()
            onSaved()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(busy = null, error = e.message ?: "Couldn't save") }
        }
    }
