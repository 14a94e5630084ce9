/*
 * Draws the automatic-backup settings as a labelled group of two rows: one shows the given
 * frequency label and passes taps to onOpenFrequency, the other shows and toggles whether mobile
 * data may be used. It holds no state of its own, so the switch and its subtitle change only after
 * the caller passes back the new allowCellular value.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NetworkCell
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf

@Composable
internal fun BackupScheduleSection(
    frequencyLabel: String,
    allowCellular: Boolean,
    onOpenFrequency: () -> Unit,
    onAllowCellularChange: (Boolean) -> Unit,
) {
    SettingsSectionLabel("Automatic backups")
    SettingsGroup {
        // Both rows call groupPositionOf with 2 as the second argument and indices 0 and 1 in
        // order, so adding a row means updating every call.
        SettingsItem(
            title = "Back up",
            subtitle = frequencyLabel,
            icon = Icons.Rounded.Schedule,
            position = groupPositionOf(0, 2),
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
            onClick = onOpenFrequency,
        )
        val cellularLabel =
            if (allowCellular) "Wi-Fi or mobile data" else "Wi-Fi only"
        // Tapping the row sends the negated value, so false becomes onAllowCellularChange(true),
        // which is the same value the switch reports when toggled.
        SettingsItem(
            title = "Back up using cellular",
            subtitle = cellularLabel,
            icon = Icons.Rounded.NetworkCell,
            position = groupPositionOf(1, 2),
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            onClick = { onAllowCellularChange(!allowCellular) },
            trailing = {
                Switch(
                    checked = allowCellular,
                    onCheckedChange = { onAllowCellularChange(it) },
                )
            },
        )
    }
}
