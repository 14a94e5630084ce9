/*
 * Shows the backup encryption setting as a single-row settings group whose text, icon and colors
 * all follow the encrypted flag, and forwards taps to the enable or disable callback. It keeps no
 * state of its own, so the row and switch change only when the caller passes a new encrypted value
 * after handling the callback.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf

/**
 * The encryption switch. Tapping the row or the switch calls [onEnable] while
 * encryption is off and [onDisable] while it is on.
 */
@Composable
fun BackupEncryptionSection(
    encrypted: Boolean,
    onEnable: () -> Unit,
    onDisable: () -> Unit,
) {
    SettingsSectionLabel(text = "Encryption")
    SettingsGroup {
        // The subtitle is the only place that says what the current state means for restoring or
        // reading the file.
        val description =
            if (encrypted) {
                "On. Restoring on a new phone asks for your password."
            } else {
                "Off. Anyone with access to the file can read it."
            }
        // Tapping the row and toggling the switch both lead to the same callback. The row toggles
        // against the current state, and the switch reports the new checked value: with encrypted
        // false, both call onEnable.
        SettingsItem(
            title = "Encrypted backup",
            subtitle = description,
            icon = if (encrypted) Icons.Rounded.Lock else Icons.Rounded.LockOpen,
            position = groupPositionOf(0, 1),
            containerColor =
                if (encrypted) {
                    // When encryption is on, the row uses the primary container pair so that it
                    // stands out. Each container color is matched with its own content color
                    // below.
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                },
            contentColor =
                if (encrypted) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            onClick = { if (encrypted) onDisable() else onEnable() },
            trailing = {
                Switch(
                    checked = encrypted,
                    onCheckedChange = { checked -> if (checked) onEnable() else onDisable() },
                )
            },
        )
    }
}
