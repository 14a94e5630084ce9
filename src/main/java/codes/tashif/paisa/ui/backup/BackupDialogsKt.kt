/*
 * Holds shared composable lambdas for the backup screens' confirmation dialogs. Each is a
 * top-level value, built once, and passed into dialog and button slots. Lambdas with a RowScope
 * receiver fit the content slot of Material 3 buttons such as TextButton. The plain ones fit
 * dialog title, text and icon slots. Each Cancel label is a separate value, so editing one
 * dialog's button leaves the others unchanged.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text and icon `@Composable` blocks used by the backup dialogs: titles, body
 * text, icons and button labels.
 */
internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

internal val backUpTitle: @Composable () -> Unit = { Text("Back up") }

/**
 * Shows the same text as turnOffSyncLabel but is a separate value, so the encryption and sync
 * dialogs can change their wording independently.
 */
internal val turnOffEncryptionLabel: @Composable RowScope.() -> Unit = { Text("Turn off") }

internal val cancelEncryptionLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val turnOffEncryptionTitle: @Composable () -> Unit = { Text("Turn off encryption?") }

internal val encryptionWarningText: @Composable () -> Unit =
    { Text("New backups will be readable by anyone who can open the file, including your cloud provider. Backups you already made still need the old password.") }

internal val disconnectLabel: @Composable RowScope.() -> Unit = { Text("Disconnect") }

internal val cancelDisconnectLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val automaticBackupsStopText: @Composable () -> Unit =
    { Text("Automatic backups stop. Backups already uploaded stay in your account, and you can restore them after connecting again.") }

internal val turnOffSyncLabel: @Composable RowScope.() -> Unit = { Text("Turn off") }

internal val cancelSyncLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val turnOffSyncTitle: @Composable () -> Unit = { Text("Turn off sync?") }

internal val syncStopText: @Composable () -> Unit =
    { Text("This device stops sending and receiving changes. Your data stays on this device, and your other devices keep what they have.") }

/**
 * Passes null as the content description, so accessibility services treat the icon as decorative,
 * and restoreBackupTitle has to carry the meaning.
 */
internal val restoreIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Restore, null) }

internal val restoreBackupTitle: @Composable () -> Unit = { Text("Restore this backup?") }

internal val restoreLabel: @Composable RowScope.() -> Unit = { Text("Restore") }

internal val cancelRestoreLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Also uses a null content description, so screen readers rely on deleteBackupTitle rather than
 * the icon.
 */
internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.DeleteOutline, null) }

internal val deleteBackupTitle: @Composable () -> Unit = { Text("Delete this backup?") }

internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val openAgainLabel: @Composable RowScope.() -> Unit = { Text("Open again") }

internal val cancelOpenAgainLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val approveInNextcloudText: @Composable () -> Unit = { Text("Approve in Nextcloud") }

/**
 * The escaped quotes show up as literal quotation marks around Grant access in the rendered text.
 */
internal val loginInstructionsText: @Composable () -> Unit =
    { Text("Log in and tap \"Grant access\" in the browser, then come back. Paisa connects as soon as you approve.") }
