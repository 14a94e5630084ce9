package codes.tashif.paisa.ui.export

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.theme.spacing

/** More → Export: the transactions as CSV or a PDF statement, or a backup file. */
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
        Column(Modifier.padding(MaterialTheme.spacing.medium)) {
            Text("Export", style = MaterialTheme.typography.titleLarge)
            Text(
                "$transactionCount transaction${if (transactionCount == 1) "" else "s"}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = MaterialTheme.spacing.medium),
            )
            SettingsGroup {
                SettingsItem(
                    title = "CSV spreadsheet",
                    subtitle = "Every transaction, one per row",
                    icon = Icons.Rounded.TableChart,
                    position = groupPositionOf(0, 3),
                    onClick = if (transactionCount > 0) onExportCsv else null,
                )
                SettingsItem(
                    title = "PDF statement",
                    subtitle = "A printable statement of your transactions",
                    icon = Icons.Rounded.PictureAsPdf,
                    position = groupPositionOf(1, 3),
                    onClick = if (transactionCount > 0) onExportPdf else null,
                )
                SettingsItem(
                    title = "Backup file",
                    subtitle = if (backupEncrypted) "Everything, encrypted with your backup password"
                    else "Everything, restorable on any phone",
                    icon = Icons.Rounded.Backup,
                    position = groupPositionOf(2, 3),
                    onClick = onExportBackup,
                )
            }
        }
    }
}
