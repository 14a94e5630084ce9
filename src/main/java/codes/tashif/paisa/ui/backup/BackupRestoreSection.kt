/*
 * Builds the "Restore" settings group: one row per remote backup, then two fixed rows for
 * restoring from and saving to a local file. Rows only invoke the given callbacks, so the caller
 * does the real work and owns isBusy. While isBusy is true, row taps get a null handler and delete
 * buttons are disabled.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import codes.tashif.paisa.backup.RemoteBackup
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf

@Composable
internal fun BackupRestoreSection(
    remote: List<RemoteBackup>,
    providerLabel: String,
    isBusy: Boolean,
    onRestoreRemote: (RemoteBackup) -> Unit,
    onDeleteRemote: (RemoteBackup) -> Unit,
    onRestoreFromFile: () -> Unit,
    onSaveToFile: () -> Unit,
) {
    SettingsSectionLabel(text = "Restore")
    SettingsGroup {
        val count = remote.size + 2 // remote rows + restore-from-file + save-to-file
        // All rows share one position sequence: with three remote backups count is 5, so remote
        // rows take positions 0 to 2, the file restore row 3 and the save row 4; with an empty
        // list the two file rows take 0 and 1.
        remote.forEachIndexed { index, backup ->
            SettingsItem(
                title = BackupViewModel.formatDate(backup.createdAt),
                subtitle = "${BackupViewModel.formatSize(backup.sizeBytes)} · $providerLabel",
                icon = Icons.Rounded.History,
                position = groupPositionOf(index, count),
                onClick = if (isBusy) null else ({ onRestoreRemote(backup) }),
                trailing = {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This label is not clickable itself; restoring goes through the row's
                        // onClick, which passes this backup.
                        Text(
                            "Restore", style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // Delete has its own button calling onDeleteRemote with this backup,
                        // disabled while isBusy to match the row.
                        IconButton(onClick = { onDeleteRemote(backup) }, enabled = !isBusy) {
                            // Including the formatted date keeps each delete button's description
                            // distinct for accessibility services.
                            Icon(
                                Icons.Rounded.DeleteOutline,
                                "Delete backup from ${BackupViewModel.formatDate(backup.createdAt)}",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
            )
        }
        // Sits right after the last remote row, at index remote.size.
        SettingsItem(
            title = "Restore from file",
            subtitle = "Pick a .paisa file from any app or drive",
            icon = Icons.Rounded.FolderOpen,
            position = groupPositionOf(remote.size, count),
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            onClick = if (isBusy) null else onRestoreFromFile,
        )
        // Always the final row, at position count - 1.
        SettingsItem(
            title = "Save backup to file",
            subtitle = "Export a .paisa file you keep yourself",
            icon = Icons.Rounded.Save,
            position = groupPositionOf(remote.size + 1, count),
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
            onClick = if (isBusy) null else onSaveToFile,
        )
    }
}
