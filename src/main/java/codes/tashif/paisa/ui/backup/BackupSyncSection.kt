/*
 * Renders the device-sync settings block: a header with an explanatory tip, then a grouped toggle
 * row and, while sync is enabled, a "Sync now" row. The caller owns all state; the section only
 * reads the SyncStatus, connection and busy flags and reports user intent through the onEnable,
 * onDisable and onSyncNow callbacks. The row click and the switch both route to the same enable or
 * disable callbacks, and every interaction is blocked while isBusy is true.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import codes.tashif.paisa.backup.SyncStatus
import codes.tashif.paisa.ui.components.InfoTip
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf

@Composable
internal fun BackupSyncSection(
  sync: SyncStatus,
  connected: Boolean,
  isBusy: Boolean,
  onEnable: () -> Unit,
  onDisable: () -> Unit,
  onSyncNow: () -> Unit,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    SettingsSectionLabel("Sync between devices")
    InfoTip(
      title = "How sync works",
      text =
        "Each device uploads only what changed, encrypted with your sync password before it " +
          "leaves the device. Use the same password on every device. Google or Nextcloud only ever see scrambled files.",
      tint = MaterialTheme.colorScheme.primary,
    )
  }
  // With sync on, groupCount is 2, so the toggle takes position 0 of 2 and "Sync now" 1 of 2; with
  // sync off, the toggle is 0 of 1.
  SettingsGroup {
    // The "Sync now" row is only shown while sync is on.
    val groupCount = if (sync.enabled) 2 else 1
    SettingsItem(
      title = "Sync between devices",
      subtitle =
        when {
          // Connection is checked first, so a disconnected account shows this hint even when sync
          // is still flagged on or holds an error.
          !connected -> "Connect Google Drive or Nextcloud first"
          // An error message outranks the last-sync time.
          sync.enabled && sync.error != null -> sync.error
          // A lastSyncAt of zero or below falls through to the plain "On" label.
          sync.enabled && sync.lastSyncAt > 0 ->
            "On · last synced ${BackupViewModel.formatDate(sync.lastSyncAt)}"
          sync.enabled -> "On"
          else -> "Use the same Paisa data on your phone, tablet or a second phone"
        },
      icon = Icons.Rounded.Sync,
      position = groupPositionOf(0, groupCount),
      containerColor =
        if (sync.enabled) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceContainerHigh,
      contentColor =
        if (sync.enabled) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSurfaceVariant,
      onClick =
        if (connected && !isBusy) {
          {
            // Tapping the row flips the current state, matching what the switch does.
            if (sync.enabled) {
              onDisable()
            } else {
              onEnable()
            }
          }
        } else {
          // A null handler leaves the row without a click action while disconnected or busy.
          null
        },
      trailing = {
        Switch(
          checked = sync.enabled,
          onCheckedChange = {
            if (it) {
              onEnable()
            } else {
              onDisable()
            }
          },
          enabled = connected && !isBusy,
        )
      },
    )
    if (sync.enabled) {
      // Peers are comma-joined, so two peers A and B read "With A, B".
      SettingsItem(
        title = "Sync now",
        subtitle =
          if (sync.peers.isEmpty()) "No other devices yet"
          else "With ${sync.peers.joinToString(", ")}",
        icon = Icons.Rounded.Devices,
        position = groupPositionOf(1, groupCount),
        containerColor = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        onClick = if (isBusy) null else onSyncNow,
      )
    }
  }
}
