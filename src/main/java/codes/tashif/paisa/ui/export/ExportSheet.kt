/*
 * Shows the export options as a titled, grouped list inside an adaptive sheet, one row per option.
 * Each row is a triple of icon, title and click action. The two transaction formats lose their
 * action when there are no transactions, while the backup row always keeps it. Subtitles come from
 * the transaction count and the backup's encryption flag, and the caller owns the sheet state and
 * every action.
 */
package codes.tashif.paisa.ui.export

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.rowTone
import codes.tashif.paisa.ui.theme.spacing

/** The export choices: transactions as CSV or a PDF statement, or a full backup file. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportSheet(
    transactionCount: Int,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
    backupEncrypted: Boolean,
    onExportBackup: () -> Unit,
) {
    AdaptiveSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(
            "Export",
            Modifier.padding(horizontal = MaterialTheme.spacing.large, vertical = MaterialTheme.spacing.small),
            style = MaterialTheme.typography.titleLarge,
        )
        // With zero transactions, takeIf makes the CSV and PDF callbacks null, so those rows are
        // passed no click handler.
        val hasRows = transactionCount > 0
        val rows = listOf(
            Triple(Icons.Rounded.TableChart, "CSV spreadsheet", onExportCsv.takeIf { hasRows }),
            Triple(Icons.Rounded.PictureAsPdf, "PDF statement", onExportPdf.takeIf { hasRows }),
            Triple(Icons.Rounded.Description, "Paisa backup file", onExportBackup),
        )
        SettingsGroup(Modifier.padding(MaterialTheme.spacing.medium)) {
            // Rows are told apart by index: the subtitle treats index 2 as the backup row, so
            // reordering the list means updating that check too.
            rows.forEachIndexed { i, (icon, title, onClick) ->
                SettingsItem(
                    title = title,
                    subtitle = when {
                        i == 2 -> if (backupEncrypted) "Everything, encrypted with your backup password" else "Everything, not encrypted"
                        // The singular form is used only for exactly one, as in "1 transaction";
                        // zero never reaches this branch because hasRows is false then.
                        hasRows -> "$transactionCount transaction${if (transactionCount == 1) "" else "s"}"
                        else -> "No transactions to export yet"
                    },
                    icon = icon,
                    position = groupPositionOf(i, rows.size),
                    containerColor = rowTone(i).container,
                    contentColor = rowTone(i).content,
                    onClick = onClick,
                )
            }
        }
    }
}
