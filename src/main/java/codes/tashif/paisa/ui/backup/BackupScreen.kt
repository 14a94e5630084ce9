/*
 * Renders the backup settings screen by reading several state flows from the view model and
 * passing their values into section composables and dialogs. Whether each dialog is shown is held
 * in local remembered flags or nullable targets, and each confirm handler clears its flag before
 * calling the matching view model action. One-shot streams for messages and finished restores are
 * collected in effects started once per composition. When the view model publishes a Nextcloud
 * login URL, an effect closes the sheet, notifies the view model and opens the URL, while an
 * approve dialog stays up until the URL is cleared.
 */
package codes.tashif.paisa.ui.backup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import codes.tashif.paisa.backup.BackupProvider
import codes.tashif.paisa.backup.RemoteBackup
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/**
 * The Backup screen. External actions (file pickers, the Google account
 * chooser, the Nextcloud sign-in browser) are launched through
 * [rememberBackupLaunchers]; this screen wires the sections and dialogs
 * to the view model.
 */
@Composable
fun BackupScreen(
    onBack: () -> Unit,
    onRestored: () -> Unit = {},
    viewModel: BackupViewModel = koinViewModel(),
) {
    // Each value recomposes the screen when its flow emits, so every section and dialog below
    // reads the latest config, remote list, busy text, pending restore and login URL.
    val config by viewModel.config.collectAsState()
    val remote by viewModel.remote.collectAsState()
    val busyMessage by viewModel.busy.collectAsState()
    val pendingRestore by viewModel.pendingRestore.collectAsState()
    val nextcloudLoginUrl by viewModel.nextcloudLoginUrl.collectAsState()

    // Remembered so that queued snackbars and the one on screen survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // These flags use plain remember, so they exist only while this composable is in the
    // composition.
    var showFrequency by remember { mutableStateOf(false) }
    var showSetPassword by remember { mutableStateOf(false) }
    var showDisableEncryption by remember { mutableStateOf(false) }
    var showDisconnect by remember { mutableStateOf(false) }
    var showNextcloud by remember { mutableStateOf(false) }
    // These two targets also decide visibility: a non-null backup shows its confirm dialog and
    // null hides it.
    var restoreTarget by remember { mutableStateOf<RemoteBackup?>(null) }
    var deleteTarget by remember { mutableStateOf<RemoteBackup?>(null) }
    var showSyncPassword by remember { mutableStateOf(false) }
    var showDisableSync by remember { mutableStateOf(false) }

    PlatformBackHandler(onBack = onBack)

    // The launchers are used for the Google account chooser, the file pickers and opening URLs.
    // Each call site below decides whether to notify the view model first.
    val launchers = rememberBackupLaunchers(viewModel)

    // Keyed on Unit, so collection starts once and runs while the screen is composed. showSnackbar
    // suspends until the snackbar is dismissed, so messages are shown one at a time in order.
    LaunchedEffect(Unit) {
        viewModel.messages.collect { snackbarHostState.showSnackbar(it) }
    }
    // The emitted value is ignored, and every emission calls onRestored.
    LaunchedEffect(Unit) { viewModel.restored.collect { onRestored() } }
    // The effect restarts whenever the URL changes. A null URL returns early, so cancelling a
    // login does nothing here. A new non-null URL opens the browser once without a tap.
    LaunchedEffect(nextcloudLoginUrl) {
        val url = nextcloudLoginUrl ?: return@LaunchedEffect
        // This hides the sheet so that the approve dialog further down is the only Nextcloud UI
        // while the browser login is pending.
        showNextcloud = false
        // Tell the view model an external activity (the browser) is opening.
        viewModel.onExternalActivityLaunched()
        launchers.openUrl(url)
    }

    // When this is non-null, the connect handlers show it as a message instead of starting
    // sign-in, and the same text is drawn under the sections.
    val unavailableMessage = viewModel.cloudUnavailableMessage
    // Any provider other than NONE counts as connected. This gates "Backup now" and is passed to
    // the sync section and the frequency dialog.
    val connected = config.provider != BackupProvider.NONE
    // The busy state is derived from whether a busy message is present, so there is no separate
    // boolean to keep in step.
    val busy = busyMessage != null

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(bottom = inner.calculateBottomPadding()),
        ) {
            DetailHeader("Backup", onBack)
            // Only this inner column scrolls, so the header above it stays fixed.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = MaterialTheme.spacing.medium)
                    .padding(bottom = MaterialTheme.spacing.extraLarge),
            ) {
                // "Backup now" is enabled only when a provider is connected and no operation is
                // running. The provider label is null when not connected.
                BackupStatusCard(
                    lastBackupAt = config.lastBackupAt,
                    lastBackupSize = config.lastBackupSize,
                    lastError = config.lastError,
                    providerLabel = if (connected) config.provider.label else null,
                    busyMessage = busyMessage,
                    enabled = connected && !busy,
                    onBackupNow = { viewModel.backupNow() },
                )

                // Disconnect only opens a confirm dialog. The actual disconnect happens in that
                // dialog's confirm handler.
                BackupDestinationSection(
                    config = config,
                    nextcloudLoginUrl = nextcloudLoginUrl,
                    isBusy = busy,
                    onConnectGoogle = {
                        if (unavailableMessage != null) viewModel.showMessage(unavailableMessage)
                        else launchers.connectGoogle()
                    },
                    onOpenNextcloud = {
                        if (unavailableMessage != null) viewModel.showMessage(unavailableMessage)
                        else showNextcloud = true
                    },
                    onDisconnect = { showDisconnect = true },
                )

                // Turning sync on or off goes through a dialog first; "Sync now" calls the view
                // model directly.
                BackupSyncSection(
                    sync = config.sync,
                    connected = connected,
                    isBusy = busy,
                    onEnable = { showSyncPassword = true },
                    onDisable = { showDisableSync = true },
                    onSyncNow = { viewModel.syncNow() },
                )

                // The cellular toggle writes straight to the view model, while frequency changes
                // go through a dialog.
                BackupScheduleSection(
                    frequencyLabel = config.frequency.label,
                    allowCellular = config.allowCellular,
                    onOpenFrequency = { showFrequency = true },
                    onAllowCellularChange = { viewModel.setAllowCellular(it) },
                )

                BackupEncryptionSection(
                    encrypted = config.encrypted,
                    onEnable = { showSetPassword = true },
                    onDisable = { showDisableEncryption = true },
                )

                // A null remote list is shown as empty. Both file actions notify the view model
                // before the picker opens, in the same order used for the browser.
                BackupRestoreSection(
                    remote = remote.orEmpty(),
                    providerLabel = config.provider.label,
                    isBusy = busy,
                    onRestoreRemote = { restoreTarget = it },
                    onDeleteRemote = { deleteTarget = it },
                    onRestoreFromFile = {
                        viewModel.onExternalActivityLaunched()
                        launchers.restoreFromFile()
                    },
                    onSaveToFile = {
                        viewModel.onExternalActivityLaunched()
                        launchers.saveToFile()
                    },
                )

                Spacer(Modifier.height(MaterialTheme.spacing.medium))
                if (unavailableMessage != null) {
                    Text(
                        unavailableMessage,
                        modifier = Modifier.padding(horizontal = MaterialTheme.spacing.small),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(MaterialTheme.spacing.small))
                }
                // keptBackups is interpolated so that the text always states the view model's own
                // retention count.
                Text(
                    "A backup holds every account, category, transaction (including " +
                        "the SMS text it came from), budget, goal and merchant rule. " +
                        "AI keys and the Nextcloud password are never included. Paisa " +
                        "keeps the newest ${viewModel.keptBackups} backups and deletes older " +
                        "ones. Restoring replaces everything on this phone.\n\n" +
                        "Sync works offline: every change is saved on this device " +
                        "first and sent the next time there's a connection. Sync files " +
                        "are encrypted with your sync password before they're uploaded. " +
                        "SMS are read on each phone that has them, and the same SMS on " +
                        "two phones counts once. Your currency follows you; theme and " +
                        "app lock stay on each device.",
                    modifier = Modifier.padding(horizontal = MaterialTheme.spacing.small),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The frequency dialog's onSelect does not clear the flag, so the dialog closes only through
    // onDismiss.
    if (showFrequency) {
        BackupFrequencyDialog(
            current = config.frequency,
            connected = connected,
            onSelect = { viewModel.setFrequency(it) },
            onDismiss = { showFrequency = false },
        )
    }
    if (showSetPassword) {
        // The confirm handler hides the dialog first and then passes the entered password to
        // enableEncryption.
        SetPasswordDialog(
            onDismiss = { showSetPassword = false },
            onConfirm = { pw ->
                showSetPassword = false
                viewModel.enableEncryption(pw)
            },
        )
    }
    if (showDisableEncryption) {
        DisableEncryptionDialog(
            onDismiss = { showDisableEncryption = false },
            onConfirm = {
                showDisableEncryption = false
                viewModel.disableEncryption()
            },
        )
    }
    if (showDisconnect) {
        DisconnectDialog(
            providerLabel = config.provider.label,
            onDismiss = { showDisconnect = false },
            onConfirm = {
                showDisconnect = false
                viewModel.disconnect()
            },
        )
    }
    if (showSyncPassword) {
        SyncPasswordDialog(
            onDismiss = { showSyncPassword = false },
            onConfirm = { pw ->
                showSyncPassword = false
                viewModel.enableSync(pw)
            },
        )
    }
    if (showDisableSync) {
        DisableSyncDialog(
            onDismiss = { showDisableSync = false },
            onConfirm = {
                showDisableSync = false
                viewModel.disableSync()
            },
        )
    }
    // The let captures the target, so confirm deletes the same backup even though deleteTarget is
    // set to null just before.
    deleteTarget?.let { target ->
        ConfirmDeleteBackupDialog(
            target = target,
            providerLabel = config.provider.label,
            onDismiss = { deleteTarget = null },
            onConfirm = {
                deleteTarget = null
                viewModel.deleteRemote(target)
            },
        )
    }
    restoreTarget?.let { target ->
        ConfirmRestoreDialog(
            target = target,
            onDismiss = { restoreTarget = null },
            onConfirm = {
                restoreTarget = null
                viewModel.restoreRemote(target)
            },
        )
    }
    // The view model owns this state. Dismiss cancels it and confirm hands over the password.
    // There is no local flag, so the dialog closes only when the view model clears pendingRestore.
    pendingRestore?.let { request ->
        EnterPasswordDialog(
            label = request.label,
            onDismiss = { viewModel.cancelPendingRestore() },
            onConfirm = { viewModel.restoreWithPassword(it) },
        )
    }
    if (showNextcloud) {
        // Browser login leaves the sheet open here; it closes through the login-URL effect once a
        // URL arrives. Manual login closes it right away.
        NextcloudSheet(
            initialServer = config.nextcloud?.serverUrl.orEmpty(),
            serverError = viewModel::nextcloudServerError,
            onDismiss = { showNextcloud = false },
            onBrowserLogin = { viewModel.connectNextcloud(it) },
            onManualLogin = { url, user, pass ->
                showNextcloud = false
                viewModel.connectNextcloudManual(url, user, pass)
            },
            initialProxy = viewModel.nextcloudProxy(),
            onProxyChange = if (viewModel.nextcloudNeedsProxy) {
                // When nextcloudNeedsProxy is false, null is passed instead of this setter, so the
                // sheet receives no proxy callback.
                viewModel::setNextcloudProxy
            } else {
                null
            },
        )
    }
    // The dialog stays while the URL is non-null. Open relaunches the same URL with the same
    // notice, and dismiss asks the view model to cancel the login.
    nextcloudLoginUrl?.let { url ->
        NextcloudApproveDialog(
            onOpen = {
                viewModel.onExternalActivityLaunched()
                launchers.openUrl(url)
            },
            onDismiss = { viewModel.cancelNextcloudLogin() },
        )
    }
}
