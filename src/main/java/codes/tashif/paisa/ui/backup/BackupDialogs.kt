/*
 * Provides the backup and sync settings UI: a status card and a set of dialogs for frequency,
 * passwords, disconnecting, deleting and restoring. Each dialog reports the user's choice only
 * through its callbacks, and apart from the frequency dialog's Done button, confirming never
 * closes the dialog, so the caller hides it by leaving it out of composition. The three password
 * dialogs are thin wrappers over the private PasswordDialog, differing in their text and in
 * whether the password must be typed twice. Dates and sizes in the card and the delete and restore
 * dialogs are formatted by BackupViewModel's helpers, so they read the same everywhere.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.backup.BackupFrequency
import codes.tashif.paisa.backup.RemoteBackup
import codes.tashif.paisa.ui.theme.spacing

/** The last backup, its error, the running operation and the "Back up now" button. */
@Composable
fun BackupStatusCard(
    lastBackupAt: Long,
    lastBackupSize: Long,
    lastError: String?,
    providerLabel: String?,
    busyMessage: String?,
    enabled: Boolean,
    onBackupNow: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = MaterialTheme.spacing.small),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(Modifier.padding(MaterialTheme.spacing.medium)) {
            // Any lastBackupAt above 0 counts as an existing backup; 0 or a negative value shows
            // "No backup yet".
            Text(
                if (lastBackupAt > 0) {
                    "Last backup ${BackupViewModel.formatDate(lastBackupAt)} · ${BackupViewModel.formatSize(lastBackupSize)}"
                } else {
                    "No backup yet"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            // A null provider label means nothing is connected, and the card then prompts the user
            // to connect a provider.
            Text(
                providerLabel?.let { "To $it" } ?: "Connect Google Drive or Nextcloud to back up",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The error line appears only while lastError is non-null, in the theme's error
            // colour.
            lastError?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(MaterialTheme.spacing.small))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Whether the button is enabled comes entirely from the caller; a non-null
                // busyMessage does not disable it here.
                Button(onClick = onBackupNow, enabled = enabled) { Text("Back up now") }
                // The spinner and its message appear together and only while busyMessage is
                // non-null.
                if (busyMessage != null) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text(busyMessage, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** Picks how often to back up; automatic choices need a connected provider. */
@Composable
fun BackupFrequencyDialog(
    current: BackupFrequency,
    connected: Boolean,
    onSelect: (BackupFrequency) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = backUpTitle,
        text = {
            Column {
                // Every BackupFrequency entry gets a row, in declaration order.
                for (frequency in BackupFrequency.entries) {
                    // Without a connected provider only MANUAL can be chosen; the other rows are
                    // drawn disabled and ignore taps.
                    val allowed = connected || frequency == BackupFrequency.MANUAL
                    // The whole row is clickable, so tapping the label selects the option as well
                    // as tapping the radio button.
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = allowed) { onSelect(frequency) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selecting only calls onSelect and does not close the dialog; the Done
                        // button calls onDismiss.
                        RadioButton(selected = frequency == current, onClick = { onSelect(frequency) }, enabled = allowed)
                        Text(frequency.label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = doneLabel) },
    )
}

/** Sets the backup password, typed twice. */
@Composable
fun SetPasswordDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) = PasswordDialog(
    title = "Encrypt backups",
    text = "New backups need this password to restore. If you forget it, they can't be opened.",
    confirmLabel = "Turn on",
    repeat = true,
    onDismiss = onDismiss,
    onConfirm = onConfirm,
)

/** The sync password: the same one on every device. */
@Composable
fun SyncPasswordDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) = PasswordDialog(
    title = "Turn on sync",
    text = "Changes are encrypted with this password before they leave the device. Use the same password on every device.",
    confirmLabel = "Turn on",
    repeat = true,
    onDismiss = onDismiss,
    onConfirm = onConfirm,
)

/** Asks for the password of an encrypted backup being restored from [label]. */
@Composable
fun EnterPasswordDialog(label: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) = PasswordDialog(
    title = "Enter password",
    text = "The backup from $label is encrypted. Enter the password it was made with.",
    confirmLabel = "Restore",
    repeat = false,
    onDismiss = onDismiss,
    onConfirm = onConfirm,
)

/**
 * Shared by the set, sync and enter password dialogs. The Confirm button is enabled when the
 * password is non-empty and, with repeat on, the second entry equals it exactly. For example,
 * "abc" with an empty repeat field is disabled but not flagged. No trimming is done, so spaces
 * count.
 */
@Composable
private fun PasswordDialog(
    title: String,
    text: String,
    confirmLabel: String,
    repeat: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Both fields use remember, so they are cleared whenever the dialog leaves composition and is
    // shown again.
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // The mismatch is flagged only after something is typed in the repeat field, so the error does
    // not appear before the user starts the second entry.
    val mismatch = repeat && again.isNotEmpty() && again != password
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text)
                // PasswordVisualTransformation masks only what is displayed; the value held in
                // state and passed to onConfirm is the typed text.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The second field exists only in repeat mode; without it, again stays empty and
                // is ignored by the enable check.
                if (repeat) {
                    OutlinedTextField(
                        value = again,
                        onValueChange = { again = it },
                        label = { Text("Repeat password") },
                        singleLine = true,
                        isError = mismatch,
                        supportingText = if (mismatch) ({ Text("The passwords don't match") }) else null,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(password) },
                enabled = password.isNotEmpty() && (!repeat || again == password),
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Confirming calls only onConfirm; the caller must also close the dialog.
 */
@Composable
fun DisableEncryptionDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = turnOffEncryptionTitle,
    text = encryptionWarningText,
    confirmButton = { TextButton(onClick = onConfirm, content = turnOffEncryptionLabel) },
    dismissButton = { TextButton(onClick = onDismiss, content = cancelEncryptionLabel) },
)

/**
 * The provider label is used only in the title; the body and buttons are fixed.
 */
@Composable
fun DisconnectDialog(providerLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("Disconnect $providerLabel?") },
    text = automaticBackupsStopText,
    confirmButton = { TextButton(onClick = onConfirm, content = disconnectLabel) },
    dismissButton = { TextButton(onClick = onDismiss, content = cancelDisconnectLabel) },
)

/**
 * Like the other confirmations, onConfirm does not dismiss the dialog.
 */
@Composable
fun DisableSyncDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = turnOffSyncTitle,
    text = syncStopText,
    confirmButton = { TextButton(onClick = onConfirm, content = turnOffSyncLabel) },
    dismissButton = { TextButton(onClick = onDismiss, content = cancelSyncLabel) },
)

/**
 * The body names the backup by its creation date and size, using the same formatters as the status
 * card, so the user can match it to the list entry.
 */
@Composable
fun ConfirmDeleteBackupDialog(
    target: RemoteBackup,
    providerLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    icon = deleteIcon,
    title = deleteBackupTitle,
    text = {
        Text(
            "The backup from ${BackupViewModel.formatDate(target.createdAt)} " +
                "(${BackupViewModel.formatSize(target.sizeBytes)}) is removed from $providerLabel for good.",
        )
    },
    confirmButton = { TextButton(onClick = onConfirm, content = deleteLabel) },
    dismissButton = { TextButton(onClick = onDismiss, content = cancelDeleteLabel) },
)

/**
 * The body names the backup by its creation date only; confirming calls onConfirm and leaves
 * closing to the caller.
 */
@Composable
fun ConfirmRestoreDialog(target: RemoteBackup, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    icon = restoreIcon,
    title = restoreBackupTitle,
    text = {
        Text(
            "Everything on this phone is replaced with the backup from " +
                "${BackupViewModel.formatDate(target.createdAt)}.",
        )
    },
    confirmButton = { TextButton(onClick = onConfirm, content = restoreLabel) },
    dismissButton = { TextButton(onClick = onDismiss, content = cancelRestoreLabel) },
)

/** Shown while the Nextcloud login waits for the user's approval in the browser. */
@Composable
fun NextcloudApproveDialog(onOpen: () -> Unit, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = approveInNextcloudText,
    text = loginInstructionsText,
    confirmButton = { TextButton(onClick = onOpen, content = openAgainLabel) },
    dismissButton = { TextButton(onClick = onDismiss, content = cancelOpenAgainLabel) },
)
