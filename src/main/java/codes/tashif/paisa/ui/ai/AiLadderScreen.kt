/*
 * Shows one fallback ladder, either the default or a single service's, as an ordered list of model
 * steps the user can reorder, tune, remove and add to. Ladders, provider statuses and the model
 * catalog come from three view-model flows, and each recomposition rebuilds the display rows from
 * their current values. Every edit goes back to the view model as the service (null for the
 * default) plus the row's index, so row order must match the order of `rungs`. The picker sheet is
 * local state, opened by the add button and closed on pick or dismiss.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/**
 * One ladder: the default ladder, when [service] is null, or one
 * service's. A service without its own ladder shows the default one
 * until it is changed.
 */
@Composable
fun AiLadderScreen(
    service: AiService?,
    onBack: () -> Unit,
    viewModel: AiLadderViewModel = koinViewModel(),
) {
    // Each of these holds the latest flow value, so any change to ladders, keys or catalog
    // rebuilds the rows below.
    val ladders by viewModel.ladders.collectAsState()
    val providers by viewModel.providers.collectAsState()
    val catalog by viewModel.catalog.collectAsState()
    // Kept with `remember` rather than `rememberSaveable`, so an open picker does not survive a
    // configuration change.
    var showPicker by remember { mutableStateOf(false) }

    // Null both on the default screen and for a service that has no entry in `ladders.services`.
    val serviceLadder =
        if (service == null) null else ladders.services.firstOrNull { it.service == service }
    // When `true`, the service has no ladder of its own and runs on the
    // default one.
    val usesDefault = service != null && (serviceLadder == null || serviceLadder.usesDefault)
    // The default screen reads `ladders.default` directly, while a service screen asks
    // `forService` for whatever ladder that service runs on.
    val rungs = when {
        service == null -> ladders.default
        else -> ladders.forService(service)
    }

    // Loads the route options for the models shown.
    LaunchedEffect(rungs) { viewModel.loadRouteOptions(rungs) }

    // Each rung becomes one row. Its zero-based index is shown as `index + 1` and is also the
    // index the edit callbacks send back.
    val rows = rungs.mapIndexed { index, rung ->
        val status = providers.firstOrNull { it.info.id == rung.providerId }
        // Null when the catalog does not know the model. The row then shows the raw model id, and
        // the image warning stays off because it only fires on an explicit `false`.
        val modelInfo = catalog.model(rung.providerId, rung.modelId)
        val routeModes =
            if (status?.info?.style == ApiStyle.RELAYROOM) {
                // For example, a model that declares only one tier besides AUTO is offered AUTO
                // and that tier, while one that declares none is offered every `RouteMode` entry.
                val exposed = modelInfo?.routeModes ?: emptyList()
                // AUTO is always offered; the other tiers only when the
                // model declares them, or all of them when it declares none.
                RouteMode.entries.filter { mode ->
                    mode == RouteMode.AUTO || exposed.isEmpty() || mode in exposed
                }
            } else {
                // Providers of any other API style get no route choices at all.
                emptyList()
            }
        RungRow(
            number = index + 1,
            modelName = modelInfo?.name ?: rung.modelId,
            providerName = status?.info?.name ?: rung.providerId,
            logoProviderId = modelLogoProvider(rung.providerId, rung.modelId),
            customProvider = status?.info?.custom == true,
            thinking = rung.thinking,
            thinkingChoices = viewModel.thinkingChoices(rung),
            routeMode = rung.routeMode,
            routeChoices = routeModes,
            warning = when {
                // The first matching case wins. A removed provider is reported before a missing
                // key, and the image warning only applies when the provider exists and has a key.
                status == null -> "Its provider was removed. This step is skipped."
                !status.hasKey -> "No key saved for ${status.info.name}. This step is skipped."
                service != null && service.needsImage && modelInfo?.acceptsImage == false ->
                    "Doesn't read images. Skipped for photos."
                else -> null
            },
            canMoveUp = index > 0,
            canMoveDown = index < rungs.size - 1,
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        DetailHeader(title = ladderTitle(service), onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
        ) {
            // On the default screen there is no service description, so a fixed explanation of the
            // default ladder is shown.
            Text(
                text = service?.description ?: "Every service without its own ladder uses this one.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // `usesDefault` is only true when `service` is non-null, so the label in this note is
            // always present.
            if (usesDefault) {
                Spacer(Modifier.height(MaterialTheme.spacing.small))
                NoteCard(
                    "Uses the default ladder. Any change here gives ${service?.label} its own ladder.",
                )
            }

            // An empty ladder shows a plain label and a hint instead of an empty group.
            SettingsSectionLabel(if (rows.isEmpty()) "Models" else "Models · ${rows.size}")
            if (rows.isEmpty()) {
                NoteCard("No models yet. Add one below, then save a key for its provider.")
            } else {
                SettingsGroup {
                    // `move` is given a step of -1 or +1 from the current index, and the first and
                    // last rows disable the directions that would leave the list.
                    rows.forEachIndexed { index, row ->
                        LadderRungCard(
                            row = row,
                            position = groupPositionOf(index, rows.size),
                            onMoveUp = { viewModel.move(service, index, -1) },
                            onMoveDown = { viewModel.move(service, index, 1) },
                            onRemove = { viewModel.remove(service, index) },
                            onThinking = { viewModel.setThinking(service, index, it) },
                            onRouteMode = { viewModel.setRouteMode(service, index, it) },
                        )
                    }
                }
            }

            Spacer(Modifier.height(MaterialTheme.spacing.medium))
            Button(onClick = { showPicker = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(MaterialTheme.spacing.small))
                Text("Add a model")
            }
            // Only a service with a ladder of its own gets this button. The default screen never
            // shows it, since `service` is null there.
            if (service != null && !usesDefault) {
                Spacer(Modifier.height(MaterialTheme.spacing.smaller))
                OutlinedButton(
                    onClick = { viewModel.useDefault(service) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(
                        Icons.Outlined.CallSplit,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(MaterialTheme.spacing.small))
                    Text("Use the default ladder")
                }
            }
            Spacer(Modifier.height(MaterialTheme.spacing.medium))
            Text(
                "Models are tried top to bottom. If one fails or returns something unreadable, the next one runs.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = MaterialTheme.spacing.small),
            )
        }
    }

    if (showPicker) {
        // False on the default screen. The same flag both filters the picker groups and decides
        // whether models of unknown image support are marked.
        val needsImage = service?.needsImage == true
        // A pick adds the model to this screen's ladder and then closes the sheet, while
        // dismissing closes it without adding anything.
        ModelPickerSheet(
            groups = pickerGroups(providers, catalog, needsImage),
            markUnknownImage = needsImage,
            onPick = { providerId, modelId ->
                viewModel.add(service, providerId, modelId)
                showPicker = false
            },
            onDismiss = { showPicker = false },
        )
    }
}
