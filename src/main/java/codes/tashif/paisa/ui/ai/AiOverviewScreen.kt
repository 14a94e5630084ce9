/*
 * Renders the AI settings overview as a scrolling column under a header: a privacy note, then
 * catalogue, services and providers sections. Data comes from AiViewModel's providers, catalog and
 * ladders streams, which are collected as Compose state and passed down to private section
 * composables. Those sections only read the data and report taps through callbacks. The screen
 * asks the view model to load once on first composition and keeps one local flag for the
 * add-custom-provider sheet. A successful add closes the sheet and navigates to the new provider
 * by its id.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ai.CatalogState
import codes.tashif.paisa.ai.ProviderStatus
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.LadderState
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.rowTone
import codes.tashif.paisa.ui.theme.spacing
import org.koin.androidx.compose.koinViewModel

/**
 * AI overview: an intro note, then the model catalogue, the service ladders and the
 * providers, each as a grouped list.
 */
@Composable
fun AiOverviewScreen(
    onBack: () -> Unit,
    onOpenProvider: (String) -> Unit,
    onOpenLadder: (AiService?) -> Unit,
    viewModel: AiViewModel = koinViewModel(),
) {
    // Each emission from these flows recomposes the screen, and every section receives the latest
    // snapshot values.
    val providers by viewModel.providers.collectAsState()
    val catalog by viewModel.catalog.collectAsState()
    val ladders by viewModel.ladders.collectAsState()
    // The flag is held with remember, so it lasts only while this composable stays in composition
    // and is not restored after a configuration change.
    var showAddCustom by remember { mutableStateOf(false) }

    // Keying on Unit runs onOpen once when the screen enters composition, not on every
    // recomposition; leaving and re-entering the screen runs it again.
    LaunchedEffect(Unit) { viewModel.onOpen() }

    Column(modifier = Modifier.fillMaxSize()) {
        DetailHeader(title = "AI", onBack = onBack)

        // The modifiers after verticalScroll apply to the scrolled content. The navigation-bar
        // inset and the bottom padding therefore scroll with the list, and the last row can be
        // scrolled clear of the system bar.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
        ) {
            NoteCard(
                text = "Bring your own key for Add with AI and statement import. SMS stays " +
                    "on this device. Only the notes and files you send go out, and only to " +
                    "the providers you pick.",
                icon = Icons.Rounded.AutoAwesome,
                container = MaterialTheme.colorScheme.primaryContainer,
                content = MaterialTheme.colorScheme.onPrimaryContainer,
            )

            // The method reference sends the refresh tap straight to refreshCatalog.
            CatalogSection(catalog, onRefresh = viewModel::refreshCatalog)
            // The services section also needs the catalogue and providers, because ladderSummary
            // builds each row's text from all three.
            ServicesSection(ladders, catalog, providers, onOpenLadder = onOpenLadder)
            ProvidersSection(providers, onOpenProvider, onAddCustom = { showAddCustom = true })
        }
    }

    // The sheet sits outside the scrolling column and is drawn only while the flag is true.
    if (showAddCustom) {
        // onError is forwarded unchanged, so a failed add leaves the flag set and the sheet open;
        // only onAdded clears the flag.
        AddCustomProviderSheet(
            onDismiss = { showAddCustom = false },
            onAdd = { name, style, baseUrl, onError ->
                viewModel.addCustomProvider(
                    name = name,
                    style = style,
                    baseUrl = baseUrl,
                    onAdded = { info ->
                        showAddCustom = false
                        // Go straight to the new provider's page.
                        onOpenProvider(info.id)
                    },
                    onError = onError,
                )
            },
        )
    }
}

@Composable
private fun CatalogSection(catalog: CatalogState, onRefresh: () -> Unit) {
    SettingsSectionLabel("Model catalogue")
    SettingsGroup {
        SettingsItem(
            title = "Model catalogue",
            subtitle = catalogSubtitle(catalog),
            icon = Icons.Rounded.Inventory2,
            position = groupPositionOf(0, 1),
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            trailing = {
                if (catalog.refreshing) {
                    // While a refresh is running, the spinner replaces the refresh button, so this
                    // row cannot start a second refresh until refreshing turns false.
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
                } else {
                    IconButton(onClick = onRefresh) {
                        Icon(Icons.Rounded.Refresh, contentDescription = "Check for updates")
                    }
                }
            },
        )
    }
}

@Composable
private fun ServicesSection(
    ladders: LadderState,
    catalog: CatalogState,
    providers: List<ProviderStatus>,
    onOpenLadder: (AiService?) -> Unit,
) {
    SettingsSectionLabel("Services")
    SettingsGroup {
        // Each entry in ladders.services becomes one row, in list order. Its index sets both the
        // group position and the tone taken from rowTone.
        ladders.services.forEachIndexed { index, status ->
            SettingsItem(
                title = status.service.label,
                subtitle = if (status.usesDefault) "Uses default" else ladderSummary(status.effective, catalog, providers),
                icon = when (status.service) {
                    AiService.STATEMENT_IMPORT -> Icons.Rounded.UploadFile
                    AiService.STATEMENT_PHOTOS -> Icons.Rounded.Image
                    AiService.QUICK_ADD -> Icons.Rounded.AutoAwesome
                },
                position = groupPositionOf(index, ladders.services.size),
                containerColor = rowTone(index).container,
                contentColor = rowTone(index).content,
                onClick = { onOpenLadder(status.service) },
            )
        }
    }

    // The default ladder sits in its own group below the services.
    Spacer(Modifier.height(MaterialTheme.spacing.small))
    // Tapping this row passes null to onOpenLadder, which marks the default ladder, while service
    // rows pass their AiService.
    SettingsGroup {
        SettingsItem(
            title = "Default ladder",
            subtitle = ladderSummary(ladders.default, catalog, providers),
            icon = Icons.Rounded.Layers,
            position = groupPositionOf(0, 1),
            onClick = { onOpenLadder(null) },
        )
    }
}

@Composable
private fun ProvidersSection(
    providers: List<ProviderStatus>,
    onOpenProvider: (String) -> Unit,
    onAddCustom: () -> Unit,
) {
    // For example, two keyed providers out of five give the label "Providers · 2 with keys"; with
    // no keys the label is plain "Providers".
    val withKeys = providers.count { it.hasKey }
    SettingsSectionLabel(if (withKeys > 0) "Providers · $withKeys with keys" else "Providers")
    // The extra slot is kept for the add row. Providers take positions 0 to size-1 and the add row
    // takes size; with three providers, totalRows is 4 and the add row is at 3. With an empty
    // list, the add row is position 0 of 1.
    val totalRows = providers.size + 1
    SettingsGroup {
        // Each provider gets one row that opens its page by info.id. Only providers with a key get
        // the status dot, and their avatar is also marked configured.
        providers.forEachIndexed { index, status ->
            SettingsItem(
                title = status.info.name,
                subtitle = providerSubtitle(status),
                icon = Icons.Rounded.Dns,
                position = groupPositionOf(index, totalRows),
                // Providers with a key get the tonal colours; the rest stay neutral.
                containerColor = if (status.hasKey) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                },
                contentColor = if (status.hasKey) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                onClick = { onOpenProvider(status.info.id) },
                trailing = if (status.hasKey) {
                    { StatusDot(active = true) }
                } else {
                    null
                },
                avatar = { ProviderAvatar(status.info.id, custom = status.info.custom, configured = status.hasKey) },
            )
        }
        // The add row always comes last and opens the sheet through onAddCustom, which sets the
        // screen's flag.
        SettingsItem(
            title = "Add custom provider",
            subtitle = "Any OpenAI, Anthropic or Gemini compatible endpoint",
            icon = Icons.Rounded.Add,
            position = groupPositionOf(providers.size, totalRows),
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            onClick = onAddCustom,
        )
    }
}
