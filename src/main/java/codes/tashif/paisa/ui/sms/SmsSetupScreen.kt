/*
 * Shows the SMS import setup screen, built from four view-model StateFlows that are collected as
 * Compose state, so every emission recomposes the screen. The screen keeps none of its own data:
 * each button or card action is forwarded to a view-model method, and the resulting flow updates
 * redraw the list. Everything sits in one LazyColumn in a fixed order: a status card, then the
 * permission and scan controls (only when SMS import is supported), then the "Not recognized"
 * header with its explanation, and then either an empty state or one card per unrecognized SMS.
 */
package codes.tashif.paisa.ui.sms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.theme.spacing

import org.koin.compose.viewmodel.koinViewModel

/**
 * SMS import setup: permission wiring, scan actions and the "Not recognized" review list.
 */
@Composable
internal fun SmsSetupScreen(
    onBack: () -> Unit,
    onExternalActivityLaunched: () -> Unit = {},
    viewModel: SmsViewModel = koinViewModel(),
) {
    // Progress feeds two places: the status card, and the isRunning flag that the permissions
    // section uses.
    val progress by viewModel.smsScanProgress.collectAsState()
    // Settings may be null, and then the status card receives a null last-scan time.
    val settings by viewModel.settings.collectAsState()
    val unrecognized by viewModel.unrecognizedSms.collectAsState()
    // The count comes from its own flow rather than from the list's size, so the header and the
    // rows below can briefly disagree.
    val unrecognizedCount by viewModel.unrecognizedSmsCount.collectAsState()

    // System back leaves this screen.
    PlatformBackHandler(onBack = onBack)

    // Once the permissions are granted, the whole inbox is scanned.
    val permissions = rememberSmsPermissions(onExternalActivityLaunched) { viewModel.startSmsScan(true) }

    Column(Modifier.fillMaxSize()) {
        DetailHeader(title = "SMS import", onBack = onBack)

        // LazyColumn so the status/permissions/scan card and the long "Not recognized"
        // review list all scroll together.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(
                start = MaterialTheme.spacing.medium,
                end = MaterialTheme.spacing.medium,
                bottom = MaterialTheme.spacing.extraLarge,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item {
                // Import counts as allowed only when both read and receive permission are held;
                // the notification permission plays no part here.
                SmsStatusCard(
                    supported = smsImportSupported,
                    allowed = permissions.hasReadSms && permissions.hasReceiveSms,
                    scan = progress,
                    lastSmsScanAt = settings?.lastSmsScanAt,
                )
            }
            if (smsImportSupported) {
                item {
                    // The boolean passed to startSmsScan picks the scan kind: true is the full
                    // rescan, also used after permissions are granted, and false scans only new
                    // messages.
                    SmsPermissionsSection(
                        hasReadSms = permissions.hasReadSms,
                        hasReceiveSms = permissions.hasReceiveSms,
                        hasNotifications = permissions.hasNotifications,
                        isScanning = progress.isRunning,
                        onGrantAndScan = permissions::request,
                        onScanNew = { viewModel.startSmsScan(false) },
                        onFullRescan = { viewModel.startSmsScan(true) },
                        onCancelScan = viewModel::cancelSmsScan,
                        onMarkScanned = viewModel::markInboxScanned,
                    )
                }
            }
            // Section header with a "Dismiss all" affordance once the list has items.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight gives the label all the space left in the row, which pushes the
                    // button to the trailing edge.
                    Box(Modifier.weight(1f)) {
                        SettingsSectionLabel(
                            if (unrecognizedCount > 0) "Not recognized ($unrecognizedCount)" else "Not recognized",
                        )
                    }
                    // The button is hidden when the count is zero, so "Dismiss all" cannot be
                    // pressed for an empty list.
                    if (unrecognizedCount > 0) {
                        TextButton(
                            onClick = viewModel::dismissAllUnrecognized,
                            modifier = Modifier.padding(top = MaterialTheme.spacing.smaller),
                        ) {
                            Text("Dismiss all")
                        }
                    }
                }
                Text(
                    text = "These look like payments, but no bank format matched. Dismiss " +
                        "keeps them out of this list; delete removes them from Paisa.",
                    modifier = Modifier.padding(
                        start = MaterialTheme.spacing.small,
                        end = MaterialTheme.spacing.small,
                        bottom = MaterialTheme.spacing.smaller,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // This branch checks the list itself, not the count.
            if (unrecognized.isEmpty()) {
                item { SmsSetupEmptyState() }
            } else {
                // Keying rows by sms.id lets animateItem follow the right card when one is deleted
                // or dismissed. Ids must be unique within the list, because LazyColumn rejects
                // duplicate keys. Each callback captures its own row's id.
                itemsIndexed(unrecognized, key = { _, sms -> sms.id }) { index, sms ->
                    UnrecognizedSmsCard(
                        sms = sms,
                        position = groupPositionOf(index, unrecognized.size),
                        modifier = Modifier.animateItem(),
                        onDelete = { viewModel.deleteUnrecognized(sms.id) },
                        onDismiss = { viewModel.markUnrecognizedReviewed(sms.id) },
                    )
                }
            }
        }
    }
}
