/*
 * Shows one AI provider's key, base URL, model list and delete option, reading four state flows
 * from AiProviderViewModel and passing each user action back to it as a call. The provider is
 * found by id in the providers list on every recomposition; while it is missing nothing is drawn,
 * and an effect closes the screen once the list has loaded and the view model says the provider no
 * longer exists. The key and base URL are edited in local state and reach the view model only
 * through save. The test result, refresh flag and catalogue are shared across providers, so each
 * is filtered by providerId before use. The add-to-ladder and delete dialogs are driven by local
 * state.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import org.koin.compose.viewmodel.koinViewModel
import codes.tashif.paisa.ai.catalog.ModelInfo
import codes.tashif.paisa.ai.provider.AiProviderInfo
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.theme.spacing

/**
 * onBack is used for the header's back action, for leaving when the provider disappears, and as
 * the callback handed to deleteProvider.
 */
@Composable
fun AiProviderScreen(
    providerId: String,
    onBack: () -> Unit,
    viewModel: AiProviderViewModel = koinViewModel(),
) {
    val providers by viewModel.providers.collectAsState()
    val catalog by viewModel.catalog.collectAsState()
    // test holds a pair whose first element is a provider id; only its second element is shown,
    // and only when that id is this screen's provider.
    val test by viewModel.test.collectAsState()
    // refreshing holds the id of the provider whose models are being refreshed, so other screens'
    // refreshes do not show a spinner here.
    val refreshing by viewModel.refreshing.collectAsState()

    val status = providers.firstOrNull { it.info.id == providerId }

    // Once the provider is gone from a loaded list there is nothing left to show,
    // so leave the screen. Wait for providers to load at all, or we would leave straight away;
    // a provider just added is in the config before the list catches up, so that is checked too.
    LaunchedEffect(status == null, providers.isEmpty()) {
        if (status == null && providers.isNotEmpty() && !viewModel.exists(providerId)) onBack()
    }
    // Returning here drops everything composed below, so the remembered key, URL and dialog state
    // start fresh if the provider shows up again.
    if (status == null) return

    val info = status.info
    // key uses remember while baseUrl uses rememberSaveable, so an unsaved key is reloaded from
    // savedKey after a configuration change, but an edited URL is kept; both reset when providerId
    // changes.
    var key by remember(providerId) { mutableStateOf(viewModel.savedKey(providerId)) }
    var baseUrl by rememberSaveable(providerId) { mutableStateOf(status.baseUrl) }
    // Holds the message that save reports through its callback; it is shown as the base URL error
    // and cleared on every URL edit.
    var keyError by remember(providerId) { mutableStateOf<String?>(null) }
    // These are not keyed by providerId, so an open dialog stays open only within this
    // composition.
    var showDelete by remember { mutableStateOf(false) }
    var addedModel by remember { mutableStateOf<ModelInfo?>(null) }

    // Reloads the field whenever hasKey flips, for example after a save or removeKey, so it
    // matches what is stored.
    LaunchedEffect(status.hasKey) { key = viewModel.savedKey(providerId) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DetailHeader(info.name, onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
        ) {
            ProviderAvatar(
                providerId = info.id,
                modifier = Modifier.padding(bottom = MaterialTheme.spacing.small),
                custom = info.custom,
                configured = status.hasKey,
                size = 64.dp,
            )

            Text(
                text = providerBlurb(info),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            ProviderKeyCard(
                state = ProviderKeyState(
                    key = key,
                    hasKey = status.hasKey,
                    baseUrl = if (info.baseUrlEditable) baseUrl else null,
                    baseUrlHint = baseUrlHint(info),
                    baseUrlError = keyError,
                    keyLabel = if (info.style == ApiStyle.RELAYROOM) "Gateway key" else "API key",
                    testResult = test?.takeIf { it.first == providerId }?.second,
                ),
                onKeyChange = { key = it },
                onBaseUrlChange = { baseUrl = it; keyError = null },
                onSave = {
                    viewModel.save(status, key, if (info.baseUrlEditable) baseUrl else null) { keyError = it }
                },
                onTest = { viewModel.testConnection(providerId) },
                onRemove = { viewModel.removeKey(status) },
            )

            // liveError is the reason listing models failed, shown above the list while the list
            // still renders.
            status.liveError?.let {
                Spacer(Modifier.height(MaterialTheme.spacing.small))
                NoteCard(text = "Couldn't list models: $it")
            }

            ProviderModelList(
                providerId = providerId,
                models = catalog.models[providerId].orEmpty(),
                refreshing = refreshing == providerId,
                canRefresh = status.hasKey,
                onRefresh = { viewModel.refreshModels(providerId) },
                onAddToLadder = { addedModel = it },
                onRemoveManual = { viewModel.removeModel(providerId, it.id) },
                onAddById = { viewModel.addModel(providerId, it) },
            )

            // Only custom endpoints can be deleted.
            if (info.custom) {
                Spacer(Modifier.height(MaterialTheme.spacing.large))
                OutlinedButton(onClick = { showDelete = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Delete this endpoint")
                }
            }
        }
    }

    // A non-null addedModel opens the dialog; picking a service or dismissing sets it back to
    // null, which closes it.
    addedModel?.let { m ->
        AddToLadderDialog(
            model = m,
            onPick = { service ->
                viewModel.addToLadder(providerId, m.id, service)
                addedModel = null
            },
            onDismiss = { addedModel = null },
        )
    }

    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text("Delete ${info.name}?") },
            text = { Text("Its models will be removed from your ladders.") },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    viewModel.deleteProvider(status, onBack)
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Branches are checked in order, so a RELAYROOM provider gets the gateway text even if it is also
 * custom.
 */
private fun providerBlurb(info: AiProviderInfo): String = when {
    info.style == ApiStyle.RELAYROOM ->
        "Your own gateway. One key reaches every provider it routes, " +
            "with aliases and subscription or API key routing."
    info.custom ->
        "${info.style.label} server you added."
    else ->
        "Tap a model to add it to a ladder."
}

/**
 * Unlike providerBlurb, this matches the id string, not the style: a custom endpoint with
 * RELAYROOM style has another id, so it falls to the custom branch and gets "<label> endpoint".
 */
private fun baseUrlHint(info: AiProviderInfo): String = when {
    info.id == "relayroom" ->
        "On a phone, use your computer's LAN address, like http://192.168.1.20:8317/v1. " +
            "10.0.2.2 works on an emulator."
    info.custom -> "${info.style.label} endpoint"
    else -> "Default: ${info.defaultBaseUrl}. Clear it to go back to the default."
}
