/*
 * Draws one Compose screen for each stage of a statement import: progress while reading, a review
 * list, a success summary and an error panel. None of these composables holds state of its own,
 * and every choice goes back through callbacks. The preview edits rows by passing a copied
 * StatementUiState.Preview to onUpdatePreview instead of changing its list. The caller picks the
 * screen from its current state.
 */
package codes.tashif.paisa.ui.statement

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.quickadd.AiAddViewModel

/** Reading the files: chunk and file progress, with a way out. */
@Composable
fun StatementExtractingContent(
    completedChunks: Int,
    totalChunks: Int,
    completedFiles: Int,
    totalFiles: Int,
    onCancel: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Reading your statement…", style = MaterialTheme.typography.titleMedium)
        // With no chunk count yet, the bar is indeterminate, which also avoids dividing by zero.
        // With counts it fills by ratio, e.g. 3 of 12 gives 0.25.
        if (totalChunks > 0) {
            LinearProgressIndicator(progress = { completedChunks.toFloat() / totalChunks }, modifier = Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        Text(
            "Part $completedChunks of $totalChunks · file $completedFiles of $totalFiles",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(onClick = onCancel) { Text("Cancel") }
    }
}

/** The rows read from the statement: pick the account, untick rows, then import. */
@Composable
fun StatementPreviewContent(
    preview: StatementUiState.Preview,
    accounts: List<Account>,
    currency: String,
    selectedAccountId: Int?,
    onAccountSelect: (Int) -> Unit,
    showDuplicates: Boolean,
    onToggleDuplicates: (Boolean) -> Unit,
    showMatches: Boolean,
    onToggleMatches: () -> Unit,
    onUpdatePreview: (StatementUiState.Preview) -> Unit,
    onCommit: (Int?) -> Unit,
    onReset: () -> Unit,
) {
    // An explicit choice wins; otherwise the default account is used, then the first one. The
    // value is null only when there are no accounts, and that keeps Import disabled.
    val account = selectedAccountId ?: (accounts.firstOrNull { it.isDefault } ?: accounts.firstOrNull())?.id
    // Rows with a match are hidden unless the duplicates switch is on. Hidden rows keep their
    // selected flag.
    val rows = preview.rows.filter { showDuplicates || it.match == null }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is drawn per account, and the highlighted chip is the resolved account, so
            // the default shows as selected before any tap.
            accounts.forEach { a ->
                FilterChip(selected = a.id == account, onClick = { onAccountSelect(a.id) }, label = { Text(a.name) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show possible duplicates", Modifier.weight(1f))
            Switch(checked = showDuplicates, onCheckedChange = onToggleDuplicates)
        }
        // Each failure string is shown as given, in error colour, above the list.
        preview.failures.forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by StatementRow.key, so keys must be unique within a preview. Tapping
            // anywhere on a row calls onToggleMatches, which flips match notes for every row, not
            // just the tapped one.
            items(rows, key = { it.key }) { row ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onToggleMatches).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Ticking rebuilds the full row list, hidden rows included, replacing only the
                    // row with the same key. It then hands the whole copied preview up.
                    Checkbox(checked = row.selected, onCheckedChange = { checked ->
                        onUpdatePreview(preview.copy(rows = preview.rows.map { if (it.key == row.key) it.copy(selected = checked) else it }))
                    })
                    Column(Modifier.weight(1f)) {
                        Text(row.draft.title, style = MaterialTheme.typography.bodyLarge)
                        Text(row.draft.date, style = MaterialTheme.typography.bodySmall)
                        // The note appears only when match display is on and this row has a match.
                        if (showMatches) row.match?.let { Text("Already saved? $it", style = MaterialTheme.typography.bodySmall) }
                    }
                    // Income rows get a plus and every other type gets a typographic minus, placed
                    // before the currency and the formatted amount.
                    Text(
                        (if (row.draft.type == "income") "+" else "−") + currency + AiAddViewModel.formatAmount(row.draft.amount),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onReset) { Text("Start over") }
            Spacer(Modifier.weight(1f))
            // Both the enabled check and the count in the label look at every row, so ticked
            // duplicates hidden by the switch are counted too.
            Button(onClick = { onCommit(account) }, enabled = account != null && preview.rows.any { it.selected }) {
                Text("Import ${preview.rows.count { it.selected }}")
            }
        }
    }
}

/** The import finished. */
@Composable
fun StatementSuccessContent(imported: Int, duplicates: Int, skipped: Int, onDone: () -> Unit, onScanAnother: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("Import complete", style = MaterialTheme.typography.titleLarge)
        Text("Transactions are in your ledger and account balances were updated.", style = MaterialTheme.typography.bodyMedium)
        // The three counts are shown exactly as the caller supplies them.
        Text("$imported imported · $duplicates duplicates skipped · $skipped left out", style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onDone) { Text("Done") }
        OutlinedButton(onClick = onScanAnother) { Text("Import another") }
    }
}

/** Reading or importing failed; [needsAi] offers the AI settings. */
@Composable
fun StatementErrorContent(message: String, needsAi: Boolean, onTryAgain: () -> Unit, onOpenAiSettings: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        Text(message, style = MaterialTheme.typography.bodyLarge)
        Button(onClick = onTryAgain) { Text("Try again") }
        // The AI settings button appears only when the caller flags the failure as needing AI
        // setup.
        if (needsAi) OutlinedButton(onClick = onOpenAiSettings) { Text("AI settings") }
    }
}
