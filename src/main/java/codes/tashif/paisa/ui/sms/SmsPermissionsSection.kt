/*
 * Renders the SMS permission status rows and the scan controls beneath them, keeping no state of
 * its own: every flag arrives as a parameter, so the caller must pass fresh values for the UI to
 * change. Three PermissionItem rows show whether each permission is granted, and every ungranted
 * row routes its tap to the same grant-and-scan callback. A priority-ordered when then shows
 * exactly one action area: the grant button, the cancel button, or the scan, rescan and
 * mark-scanned controls. Each button fires a haptic before calling its callback, and ButtonContent
 * gives the buttons a shared icon-plus-label layout.
 */
package codes.tashif.paisa.ui.sms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.MarkChatRead
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * The "Permissions" group plus the conditional action buttons: missing read
 * permission shows "Grant & Scan", an active scan shows "Cancel", otherwise the
 * scan actions are offered. Each interactive affordance triggers a haptic.
 */
@Composable
fun SmsPermissionsSection(
    hasReadSms: Boolean,
    hasReceiveSms: Boolean,
    hasNotifications: Boolean,
    isScanning: Boolean,
    onGrantAndScan: () -> Unit,
    onScanNew: () -> Unit,
    onFullRescan: () -> Unit,
    onCancelScan: () -> Unit,
    onMarkScanned: () -> Unit = {},
) {
    // The remembered haptics object is shared by every click lambda below, so each tap gives
    // feedback before its callback runs.
    val haptics = rememberHaptics()
    // Wrap the callback so the tap kicks the matching vibration before
    // forwarding.
    val onGrant = { haptics.click(); onGrantAndScan() }

    // The label is emitted as its own sibling ahead of the group rather than inside it.
    SettingsSectionLabel("Permissions")
    SettingsGroup {
        // Each permission row becomes tappable when not yet granted and
        // starts the grant flow.
        PermissionItem(
            index = 0,
            icon = Icons.Rounded.Sms,
            title = "Read SMS",
            purpose = "Finds bank messages already in your inbox",
            granted = hasReadSms,
            missingLabel = "Needed",
            onRequest = onGrant,
        )
        // Receive SMS also uses onGrant, so tapping it runs the grant-and-scan flow, not a request
        // for this permission alone.
        PermissionItem(
            index = 1,
            icon = Icons.Rounded.MarkChatRead,
            title = "Receive SMS",
            purpose = "Adds new transactions the moment the SMS arrives",
            granted = hasReceiveSms,
            missingLabel = "Needed",
            onRequest = onGrant,
        )
        // Notifications are optional, so we don't paint them red when missing;
        // the "Optional" caption + tap affordance is enough to prompt users
        // without overstating the urgency.
        PermissionItem(
            index = 2,
            icon = Icons.Rounded.Notifications,
            title = "Notifications",
            purpose = "Tells you when Paisa adds something",
            granted = hasNotifications,
            missingLabel = "Optional",
            onRequest = onGrant,
        )
    }

    // The spacer always separates the permission group from whichever action area the when below
    // picks.
    Spacer(Modifier.height(MaterialTheme.spacing.medium))
    // Branches are checked in order, so missing read permission wins over scanning: with
    // hasReadSms=false and isScanning=true, only the grant button appears. hasReceiveSms and
    // hasNotifications never affect which branch is chosen.
    when {
        // Scanning the inbox needs read permission, so no scan action is offered until it is
        // granted.
        !hasReadSms -> Button(
            onClick = onGrant,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = MaterialTheme.shapes.extraLarge,
        ) {
            ButtonContent(Icons.Rounded.Sms, "Grant Permission & Scan")
        }

        // A cancel tap uses haptics.reject instead of click, and the error content colour marks it
        // as stopping work in progress.
        isScanning -> OutlinedButton(
            onClick = {
                haptics.reject()
                onCancelScan()
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = MaterialTheme.shapes.extraLarge,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
        ) {
            ButtonContent(Icons.Rounded.Stop, "Cancel Scan")
        }

        else -> {
            // Both buttons below use weight(1f), so they split the row width evenly after the
            // smaller gap. Top alignment keeps their tops level.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                verticalAlignment = Alignment.Top,
            ) {
                // Scan New calls onScanNew, the incremental path the helper text describes.
                Button(
                    onClick = {
                        haptics.click()
                        onScanNew()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                ) {
                    ButtonContent(Icons.Rounded.PlayArrow, "Scan New")
                }
                // The outlined style makes Full Rescan look secondary to Scan New, though both
                // have the same 56.dp height.
                OutlinedButton(
                    onClick = {
                        haptics.click()
                        onFullRescan()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                ) {
                    ButtonContent(Icons.Rounded.Replay, "Full Rescan")
                }
            }
            // The padding uses the same spacing tokens as the row gap, so the caption lines up
            // with the button edges.
            Text(
                text = "Scan new checks messages since the last scan. Full rescan reads the whole inbox again and skips anything already saved.",
                modifier = Modifier.padding(
                    start = MaterialTheme.spacing.small,
                    top = MaterialTheme.spacing.smaller,
                    end = MaterialTheme.spacing.small,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // onMarkScanned defaults to an empty lambda, so without a caller-supplied action this
            // button only plays the haptic.
            TextButton(
                onClick = {
                    haptics.click()
                    onMarkScanned()
                },
                modifier = Modifier.padding(start = MaterialTheme.spacing.extraSmall),
            ) {
                Text("Mark inbox as scanned")
            }
        }
    }
}

/**
 * Icon, Spacer and Text are emitted with no container of their own, so they sit side by side in
 * the calling button's row content. The icon has a null description because the label text beside
 * it names the action.
 */
@Composable
private fun ButtonContent(icon: ImageVector, label: String) {
    Icon(
        icon,
        null,
        Modifier.size(20.dp),
    )
    // The gap uses the same smaller spacing token as the space between the two scan buttons.
    Spacer(Modifier.width(MaterialTheme.spacing.smaller))
    Text(
        text = label,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * One row of the permissions group. Granted rows are informational (tonal
 * `primaryContainer` trailing with a check circle); missing rows show the
 * [missingLabel] caption and become tappable to request the permission.
 */
@Composable
private fun PermissionItem(
    index: Int,
    icon: ImageVector,
    title: String,
    purpose: String,
    granted: Boolean,
    missingLabel: String,
    onRequest: () -> Unit,
) {
    // The 3 must match the number of PermissionItem calls in SmsPermissionsSection, which pass
    // indices 0, 1 and 2. Adding or removing a row means updating both places.
    val position = groupPositionOf(index, 3)
    // The container colour is tonal when granted and neutral when missing, so granted state shows
    // even before the trailing content is read.
    val trailingContainerColor = if (granted) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceContainerHighest
    }
    // The content colour is paired with the container colour above to keep text readable on each
    // background.
    val trailingContentColor = if (granted) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // onClick is null for granted rows, so only rows that are still missing get a request action.
    SettingsItem(
        title = title,
        subtitle = purpose,
        icon = icon,
        position = position,
        containerColor = trailingContainerColor,
        contentColor = trailingContentColor,
        onClick = if (granted) null else onRequest,
        trailing = {
            if (granted) {
                // A granted row shows only this icon. Its content description gives screen readers
                // the state that the colour alone conveys visually.
                Icon(Icons.Rounded.CheckCircle, contentDescription = "Allowed", tint = MaterialTheme.colorScheme.primary)
            } else {
                // Soft text-only label keeps the hierarchy as
                // Title > Description > Trailing instead of making every
                // missing permission shout with a red button.
                Text(
                    text = missingLabel,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (missingLabel == "Needed") {
                        // The colour depends on the exact text "Needed". Any other caption, such
                        // as "Optional", falls through to the muted colour, so renaming the
                        // caption in the caller also changes its colour.
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        },
    )
}
