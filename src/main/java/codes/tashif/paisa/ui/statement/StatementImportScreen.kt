/*
 * Shows the statement-import flow as one screen whose body switches on the view model's
 * StatementUiState: choosing a file, extraction progress, an editable preview, a success summary,
 * or an error. The view model's state flows are collected into local values. User actions go back
 * as view model calls such as extractStatements, updateStatementPreview, commitStatementImport and
 * resetStatementUi. The chosen account and the duplicates and matches toggles are held only in
 * this composition. Back handling depends on the current state, so the same gesture can either
 * reset the flow or leave the screen.
 */
package codes.tashif.paisa.ui.statement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun StatementImportScreen(
    onBack: () -> Unit,
    onOpenAiSettings: () -> Unit,
    viewModel: StatementImportViewModel = koinViewModel(),
) {
    val statementUiState by viewModel.statementUiState.collectAsState()
    val aiSummary by viewModel.aiSummary.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // Falls back to the rupee sign whenever settings is null.
    val currency = settings?.currency ?: "₹"

    // These use remember, so they last across recompositions and UI state changes but only as long
    // as this composition exists.
    var selectedAccountId by remember { mutableStateOf<Int?>(null) }
    var showDuplicates by remember { mutableStateOf(false) }
    var showStatementMatches by remember { mutableStateOf(false) }

    val haptics = rememberHaptics()
    // Keyed on a boolean, so the effect runs only when Preview is entered or left, not when an
    // existing preview is updated. Entering a preview always starts with the matches section
    // hidden.
    LaunchedEffect(statementUiState is StatementUiState.Preview) {
        if (statementUiState is StatementUiState.Preview) {
            showStatementMatches = false
        }
    }
    // Keyed on two booleans so each haptic fires once when Success or Error is entered, not on
    // every recomposition. The when block reads the state current at launch.
    LaunchedEffect(statementUiState is StatementUiState.Success, statementUiState is StatementUiState.Error) {
        when (statementUiState) {
            is StatementUiState.Success -> haptics.confirm()
            is StatementUiState.Error -> haptics.reject()
            else -> {}
        }
    }

    // On a preview, success or error screen, back only resets the flow and the screen stays open.
    // In Idle or Extracting it leaves through onBack.
    PlatformBackHandler {
        if (statementUiState is StatementUiState.Preview ||
            statementUiState is StatementUiState.Success ||
            statementUiState is StatementUiState.Error
        ) {
            viewModel.resetStatementUi()
            return@PlatformBackHandler
        }
        onBack()
    }

    // The picker hands the chosen sources straight to the view model for extraction.
    val pickStatements = rememberStatementPicker { sources ->
        viewModel.extractStatements(sources)
    }

    Column(
            modifier =
                    Modifier.fillMaxSize()
                            .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
    ) {
        // The header's back control differs from the system back handler: it always resets and
        // then leaves, whatever the state.
        DetailHeader(
                title = "Import statement",
                onBack = {
                    viewModel.resetStatementUi()
                    onBack()
                }
        )
        // Binding the state to a local val lets the branches below smart-cast it and read fields
        // such as completedChunks and message.
        when (val state = statementUiState) {
            StatementUiState.Idle -> {
                // The subtitle reads "provider · model" only when the AI summary is ready;
                // otherwise it is null and canChooseFile disables the file button.
                val subtitle = if (aiSummary.ready) "${aiSummary.providerName} · ${aiSummary.modelName}" else null
                // onExternalActivityLaunched is called before the picker opens, so the view model
                // hears about it before the picker's activity starts.
                StatementIdleContent(
                    providerLabel = subtitle,
                    onOpenAiSettings = onOpenAiSettings,
                    onChooseFile = {
                        viewModel.onExternalActivityLaunched()
                        pickStatements()
                    },
                    canChooseFile = aiSummary.ready
                )
            }
            is StatementUiState.Extracting -> StatementExtractingContent(
                completedChunks = state.completedChunks,
                totalChunks = state.totalChunks,
                completedFiles = state.currentFile,
                totalFiles = state.totalFiles,
                onCancel = onBack
            )
            is StatementUiState.Preview -> StatementPreviewContent(
                preview = state,
                accounts = accounts,
                currency = currency,
                selectedAccountId = selectedAccountId,
                onAccountSelect = { selectedAccountId = it },
                showDuplicates = showDuplicates,
                onToggleDuplicates = { showDuplicates = it },
                showMatches = showStatementMatches,
                onToggleMatches = { showStatementMatches = !showStatementMatches },
                onUpdatePreview = { viewModel.updateStatementPreview(it) },
                onCommit = { viewModel.commitStatementImport(it) },
                onReset = { viewModel.resetStatementUi() }
            )
            is StatementUiState.Success -> StatementSuccessContent(
                imported = state.imported,
                duplicates = state.duplicates,
                skipped = state.skipped,
                onDone = {
                    viewModel.resetStatementUi()
                    onBack()
                },
                onScanAnother = { viewModel.resetStatementUi() }
            )
            is StatementUiState.Error -> StatementErrorContent(
                message = state.message,
                needsAi = !aiSummary.ready,
                onTryAgain = { viewModel.resetStatementUi() },
                onOpenAiSettings = onOpenAiSettings
            )
        }
    }
}
