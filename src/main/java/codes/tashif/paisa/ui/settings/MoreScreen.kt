/*
 * Builds the "More" settings hub: a scrollable column of section composables fed by state flows
 * from `SettingsViewModel`, with a scrollbar laid over its trailing edge. Row taps go to the
 * caller's navigation callbacks. The privacy toggles write straight to the view model. The data
 * section's export action opens `ExportSheet`, which starts one of three document-creation
 * launchers. Each launcher hands the chosen sink to a view-model export, and the outcome is
 * reported through `showSnackbar`.
 */
package codes.tashif.paisa.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.backup.BackupNames
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.LocalSelectedSetting
import codes.tashif.paisa.ui.components.PaisaTopBar
import codes.tashif.paisa.ui.components.sheetsAsDialogs
import codes.tashif.paisa.ui.export.ExportSheet
import codes.tashif.paisa.ui.export.rememberCreateDocument
import codes.tashif.paisa.ui.platform.VerticalScrollbarFor
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.coroutines.launch

/**
 * Every navigation callback defaults to a no-op, so the screen can be composed without wiring them
 * all up.
 */
@Composable
fun MoreScreen(
    onOpenSmsSetup: () -> Unit = {},
    onOpenAppearance: () -> Unit = {},
    onOpenAiSettings: () -> Unit = {},
    onOpenStatementImport: () -> Unit = {},
    onOpenMerchantMappings: () -> Unit = {},
    onOpenCategories: () -> Unit = {},
    onOpenCurrency: () -> Unit = {},
    onOpenBackup: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
    /** Pinned tabs currently hidden from the nav, re-listed here so they stay reachable. */
    hiddenTabs: List<AppTab> = emptyList(),
    /** Open a hidden tab. */
    onOpenTab: (AppTab) -> Unit = {},
    /** Called right before a document picker is launched for an export. */
    onExternalActivityLaunched: () -> Unit = {},
    /** The selected settings entry, hoisted by the caller. */
    selected: String? = null,
    viewModel: SettingsViewModel = koinViewModel(),
) {
    // Each flow is read with `collectAsState`, so any new emission recomposes this screen.
    // `settings` may be null, and the privacy section has fallbacks for that case.
    val settings by viewModel.settings.collectAsState()
    val categoryCount by viewModel.categoryCount.collectAsState()
    val scanProgress by viewModel.smsScanProgress.collectAsState()
    val unrecognizedSmsCount by viewModel.unrecognizedSmsCount.collectAsState()
    val merchantRuleCount by viewModel.merchantRuleCount.collectAsState()
    // One AI summary feeds two places: the import section and the intelligence section.
    val aiConfig by viewModel.aiSummary.collectAsState()
    val transactionCount by viewModel.transactionCount.collectAsState()
    val isExporting by viewModel.isExporting.collectAsState()

    // Export handlers need this scope because `exportSheetState.hide()` is a suspend call and
    // cannot run inside a plain click lambda.
    val coroutineScope = rememberCoroutineScope()

    // Export options: a bottom sheet, or a dialog when sheets render as dialogs.
    var showExportOptions by remember { mutableStateOf(false) }
    // With `skipPartiallyExpanded` set, the sheet has no half-open state and opens straight to
    // full height.
    val exportSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read once per composition. When true, the export options show as a dialog, and the
    // sheet-hiding animation in the handlers below is skipped.
    val useDialogSheets = sheetsAsDialogs()

    // Computed only on first composition and then remembered. Every CSV or PDF name built while
    // this screen stays composed uses that date, for example `paisa_transactions_<yyyyMMdd>.csv`.
    val exportStamp = remember { formatDate(nowMillis(), "yyyyMMdd") }

    // The callback gets either a sink or an error. With a sink, the CSV export runs and its
    // success flag picks the snackbar text. Without one, an error equal to "Failed to open
    // destination" gets its own message, any other error is shown verbatim, and a null error shows
    // nothing.
    val exportCsvLauncher = rememberCreateDocument(
        mimeType = "text/csv",
        onSink = { sink, error ->
            if (sink != null) viewModel.exportTransactionsToCsv(
                sink,
            ) { success ->
                if (success) viewModel.showSnackbar("Exported ${transactionCount} transactions to CSV") else viewModel.showSnackbar(
                    "Failed to export CSV",
                )
            }
            else if (error == "Failed to open destination") viewModel.showSnackbar("Failed to open CSV destination")
            else if (error != null) viewModel.showSnackbar("CSV export error: $error")
        },
    )

    // Follows the same branching as the CSV launcher, with PDF wording and MIME type.
    val exportPdfLauncher = rememberCreateDocument(
        mimeType = "application/pdf",
        onSink = { sink, error ->
            if (sink != null) viewModel.exportTransactionsToPdf(
                sink,
            ) { success ->
                if (success) viewModel.showSnackbar("Exported ${transactionCount} transactions to PDF") else viewModel.showSnackbar(
                    "Failed to export PDF",
                )
            }
            else if (error == "Failed to open destination") viewModel.showSnackbar("Failed to open PDF destination")
            else if (error != null) viewModel.showSnackbar("PDF export error: $error")
        },
    )

    // Unlike the CSV and PDF launchers, this one does not single out the "Failed to open
    // destination" error; every non-null error is shown with the "Backup file error" prefix.
    val backupFileLauncher = rememberCreateDocument(
        mimeType = "application/octet-stream",
        onSink = { sink, error ->
            if (sink != null) viewModel.exportBackupFile(sink) { success ->
                viewModel.showSnackbar(
                    if (success) "Saved a Paisa backup file" else "Couldn't save the backup file",
                )
            }
            else if (error != null) viewModel.showSnackbar("Backup file error: $error")
        },
    )

    // The column and the overlaid `VerticalScrollbarFor` share this one state, so the scrollbar
    // follows the column's scroll position.
    val scrollState = rememberScrollState()

    // A `Box` lets the scrollbar be aligned on top of the content rather than placed beside it.
    Box(Modifier.fillMaxSize()) {
        // Expose the hoisted selection to the settings rows below.
        CompositionLocalProvider(
            LocalSelectedSetting provides selected,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                PaisaTopBar(title = "More")

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(horizontal = MaterialTheme.spacing.medium)
                        // Clear the floating bottom nav plus a large gap.
                        .padding(bottom = MaterialTheme.spacing.large + LocalFloatingNavInset.current),
                ) {
                    // "Screens" — hidden pinned tabs, kept reachable here; skipped when none are hidden.
                    if (hiddenTabs.isNotEmpty()) {
                        // Gets only the tabs the caller passes as hidden, and is skipped entirely
                        // for an empty list.
                        MoreScreensSection(hiddenTabs, onOpenTab = onOpenTab)
                    }

                    MoreImportSection(
                        scan = scanProgress,
                        unrecognizedCount = unrecognizedSmsCount,
                        ai = aiConfig,
                        onOpenSmsSetup = onOpenSmsSetup,
                        onOpenStatementImport = onOpenStatementImport,
                    )

                    // The export action is ignored while `isExporting` is true, so a second export
                    // can't be opened while one is still running.
                    MoreDataSection(
                        isExporting = isExporting,
                        transactionCount = transactionCount,
                        onOpenBackup = onOpenBackup,
                        onExport = { if (!isExporting) showExportOptions = true },
                    )

                    MoreIntelligenceSection(
                        ai = aiConfig,
                        merchantRuleCount = merchantRuleCount,
                        onOpenAiSettings = onOpenAiSettings,
                        onOpenMerchantMappings = onOpenMerchantMappings,
                    )

                    MorePreferencesSection(
                        categoryCount = categoryCount,
                        settings = settings,
                        onOpenCategories = onOpenCategories,
                        onOpenCurrency = onOpenCurrency,
                        onOpenAppearance = onOpenAppearance,
                    )

                    // While settings are still null, balances count as hidden and biometric lock
                    // as off.
                    PrivacySecuritySection(
                        hideByDefault = settings?.hideBalancesByDefault ?: true,
                        biometricEnabled = settings?.biometricEnabled ?: false,
                        onSetHideBalancesByDefault = viewModel::setHideBalancesByDefault,
                        onSetBiometricLockEnabled = viewModel::setBiometricLockEnabled,
                        onShowMessage = { viewModel.showSnackbar(it) },
                    )

                    Spacer(Modifier.height(MaterialTheme.spacing.medium))

                    MoreAboutSection(onOpenAbout = onOpenAbout)
                }
            }
        }
        // Overlay the scrollbar on the trailing edge.
        VerticalScrollbarFor(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }

    // Export options sheet
    if (showExportOptions) {
        // Each export handler hides the sheet, clears the flag, calls
        // `onExternalActivityLaunched`, and only then starts the picker.
        ExportSheet(
            transactionCount = transactionCount,
            sheetState = exportSheetState,
            onDismiss = { showExportOptions = false },
            onExportCsv = {
                coroutineScope.launch {
                    // `hide()` suspends until the sheet's close animation finishes. The flag is
                    // cleared only after that, so removing the sheet from composition doesn't cut
                    // the animation short.
                    if (!useDialogSheets) exportSheetState.hide()
                    showExportOptions = false
                    // Called before the picker opens, so the caller is told before the external
                    // document activity takes over.
                    onExternalActivityLaunched()
                    exportCsvLauncher("paisa_transactions_$exportStamp.csv")
                }
            },
            onExportPdf = {
                coroutineScope.launch {
                    if (!useDialogSheets) exportSheetState.hide()
                    showExportOptions = false
                    onExternalActivityLaunched()
                    exportPdfLauncher("paisa_transactions_$exportStamp.pdf")
                }
            },
            backupEncrypted = viewModel.backupEncrypted,
            onExportBackup = {
                coroutineScope.launch {
                    if (!useDialogSheets) exportSheetState.hide()
                    showExportOptions = false
                    onExternalActivityLaunched()
                    // The backup name comes from the time of the click, not from the remembered
                    // `exportStamp` used for CSV and PDF.
                    backupFileLauncher(BackupNames.forTime(nowMillis()))
                }
            },
        )
    }

}
