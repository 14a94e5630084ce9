/*
 * Draws the backup destination choices as one settings group: a row for Google Drive and a row for
 * Nextcloud, each with a radio button that marks whether it is the configured provider, plus a
 * Disconnect row only when a provider is set. The radio buttons take no clicks themselves, so a
 * choice is made through the row's onClick, and every row passes a null onClick while isBusy.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import codes.tashif.paisa.backup.BackupConfig
import codes.tashif.paisa.backup.BackupProvider
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf

/**
 * Destination chooser: Google Drive and Nextcloud, plus Disconnect while a
 * provider is set. Nextcloud's item shows login progress while a browser
 * login is pending.
 */
@Composable
fun BackupDestinationSection(
    config: BackupConfig,
    nextcloudLoginUrl: String?,
    isBusy: Boolean,
    onConnectGoogle: () -> Unit,
    onOpenNextcloud: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // The strings are never displayed; only the list's size is used, 3 when a provider is set and
    // 2 otherwise, so groupPositionOf places Nextcloud at index 1 of 2 when Disconnect is absent.
    val items = listOfNotNull(
        "google",
        "nextcloud",
        ("disconnect").takeIf { config.provider != BackupProvider.NONE },
    )
    SettingsSectionLabel("Back up to")
    SettingsGroup {
        SettingsItem(
            title = "Google Drive",
            subtitle = if (config.provider == BackupProvider.GOOGLE_DRIVE) {
                // A Google Drive connection with no stored email still shows a generic "Connected"
                // label.
                config.googleEmail ?: "Connected"
            } else {
                "Hidden app folder in your Google account"
            },
            icon = Icons.Rounded.Cloud,
            position = groupPositionOf(0, items.size),
            onClick = onConnectGoogle.takeUnless { isBusy },
            trailing = {
                RadioButton(config.provider == BackupProvider.GOOGLE_DRIVE, onClick = null)
            },
        )
        val nextcloud = config.nextcloud
        SettingsItem(
            title = "Nextcloud",
            subtitle = when {
                // A pending login URL wins over the connected summary, so the waiting text shows
                // even while Nextcloud is already the configured provider.
                nextcloudLoginUrl != null -> "Waiting for you to approve in the browser…"
                // Needs both the provider and saved Nextcloud details; NEXTCLOUD with null details
                // falls through to the generic text.
                config.provider == BackupProvider.NEXTCLOUD && nextcloud != null ->
                    "${nextcloud.loginName} · ${urlHost(nextcloud.serverUrl)}"
                else -> "Your own server, saved in a Paisa folder"
            },
            icon = Icons.Rounded.Storage,
            position = groupPositionOf(1, items.size),
            onClick = onOpenNextcloud.takeUnless { isBusy },
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            trailing = {
                RadioButton(config.provider == BackupProvider.NEXTCLOUD, onClick = null)
            },
        )
        // Must match the takeIf condition in items, or index 2 and items.size disagree about
        // whether this row exists.
        if (config.provider != BackupProvider.NONE) {
            SettingsItem(
                title = "Disconnect",
                subtitle = "Stop backing up. Uploaded backups stay put.",
                icon = Icons.AutoMirrored.Rounded.Logout,
                position = groupPositionOf(2, items.size),
                onClick = onDisconnect.takeUnless { isBusy },
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}
