/*
 * Builds the model-picking section of a provider settings screen: a header with the model count
 * and a refresh control, a search field, a paged list of rows, and a field for adding a model by
 * id. The query is kept in saveable state and feeds filterModels. Only the first `visible` matches
 * are shown, and "Show more" raises that count one MODEL_PAGE at a time. Each row reports taps
 * through callbacks rather than changing the list itself, so the caller owns the model list and
 * passes a new one back in. Manually added models are the only rows that offer removal.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ai.catalog.ModelInfo
import codes.tashif.paisa.ai.catalog.ModelSource
import codes.tashif.paisa.ui.components.GroupPosition
import codes.tashif.paisa.ui.components.SearchLeadingIcon
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.groupShape
import codes.tashif.paisa.ui.theme.spacing

/** Page size for the paged model list. */
const val MODEL_PAGE = 40

/**
 * Filter [models] by [query] over name or id, case-insensitive. A blank query
 * keeps every model.
 */
internal fun filterModels(models: List<ModelInfo>, query: String): List<ModelInfo> {
    // Surrounding whitespace is dropped before matching, so a query of "  gpt " searches for
    // "gpt", and an all-space query counts as blank and returns the input list unchanged.
    val q = query.trim()
    if (q.isEmpty()) return models
    // A model matches when either its id or its display name contains the query, so "gpt" finds a
    // row whose id is "openai/gpt-4o" even if its name differs.
    return models.filter { it.id.contains(q, ignoreCase = true) || it.name.contains(q, ignoreCase = true) }
}

/**
 * A provider's models: a search field, a paged list whose rows add a model to a
 * ladder, and a field to add a model by id.
 */
@Composable
fun ProviderModelList(
    providerId: String,
    models: List<ModelInfo>,
    refreshing: Boolean,
    canRefresh: Boolean,
    onRefresh: () -> Unit,
    onAddToLadder: (ModelInfo) -> Unit,
    onRemoveManual: (ModelInfo) -> Unit,
    onAddById: (String) -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // Paging — reset to the first page whenever the filter changes.
    var visible by remember(query) { mutableIntStateOf(MODEL_PAGE) }
    // The filter reruns only when the model list or the query changes, not on every recomposition
    // such as paging.
    val filtered = remember(models, query) { filterModels(models, query) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The count in the label is the full model list, not the filtered or shown subset.
            SettingsSectionLabel("Models · ${models.size}")
        }
        // While a refresh runs, the spinner takes the button's place; when neither flag is set, no
        // control is shown at all.
        if (refreshing) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else if (canRefresh) {
            IconButton(onClick = onRefresh) { Icon(Icons.Rounded.Refresh, "Refresh models") }
        }
    }

    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Search models") },
        leadingIcon = { SearchLeadingIcon(query, onClear = { query = "" }) },
        singleLine = true,
        shape = MaterialTheme.shapes.extraLarge,
    )
    Spacer(Modifier.height(MaterialTheme.spacing.small))

    // Two empty cases are told apart: no models at all suggests saving a key or adding by id,
    // while a non-empty list with no hits means the query excluded everything.
    if (filtered.isEmpty()) {
        NoteCard(
            if (models.isEmpty()) "No models listed yet. Save a key to list them, or add one by id." else "No models match.",
        )
    } else {
        // take clamps to the list size, so visible may safely exceed it; with 95 matches and
        // visible 40, forty rows show.
        val shown = filtered.take(visible)
        SettingsGroup {
            // Group positions are computed against the shown slice, so the last visible row, not
            // the last match, gets the closing shape.
            shown.forEachIndexed { index, model ->
                ModelRow(
                    model = model,
                    logoProviderId = relayLogo(providerId, model),
                    position = groupPositionOf(index, shown.size),
                    onAddToLadder = remember(onAddToLadder, model) { { onAddToLadder(model) } },
                    onRemove = if (model.source == ModelSource.MANUAL) {
                        // Keying on the callback and the model keeps each lambda's identity stable
                        // across recompositions, so rows are not handed a new function every
                        // frame.
                        remember(onRemoveManual, model) { { onRemoveManual(model) } }
                    } else null,
                )
            }
        }
        // Tracing 95 matches: the button reads "55 left", then "15 left" after one tap at visible
        // 80, and disappears at 120 because 95 is no longer greater.
        if (filtered.size > visible) {
            TextButton(onClick = { visible += MODEL_PAGE }, modifier = Modifier.fillMaxWidth()) {
                Text("Show more (${filtered.size - visible} left)")
            }
        }
    }

    AddModelById(onAddById)
}

/**
 * One model row. Tapping it calls [onAddToLadder]; [onRemove] is non-null only
 * for manually added models.
 */
@Composable
private fun ModelRow(
    model: ModelInfo,
    logoProviderId: String?,
    position: GroupPosition,
    onAddToLadder: () -> Unit,
    onRemove: (() -> Unit)?,
) {
    // The whole row surface is clickable and performs the same add action as the trailing button.
    Surface(
        onClick = onAddToLadder,
        modifier = Modifier.fillMaxWidth(),
        shape = groupShape(position),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.padding(start = MaterialTheme.spacing.medium, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only rows from the relay provider receive a logo id from relayLogo, so other
            // providers' rows have no avatar or spacer.
            if (logoProviderId != null) {
                ProviderAvatar(providerId = logoProviderId, size = 36.dp)
                Spacer(Modifier.size(MaterialTheme.spacing.small))
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    model.name,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The id is shown only when it differs from the name.
                if (model.name != model.id) {
                    Text(
                        model.id,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Manually added models carry an extra "Added by you" badge, matching the case
                // where a remove button appears.
                ModelBadges(model, extra = if (model.source == ModelSource.MANUAL) "Added by you" else null)
            }
            // The remove button exists exactly when the caller supplied onRemove, which
            // ProviderModelList does only for MANUAL models.
            if (onRemove != null) {
                IconButton(onClick = onRemove) { Icon(Icons.Rounded.Close, "Remove ${model.id}") }
            }
            // Explicit add button, the same action as tapping the row.
            IconButton(onClick = onAddToLadder) {
                Icon(Icons.AutoMirrored.Rounded.PlaylistAdd, "Add ${model.name} to a ladder")
            }
        }
    }
}

/**
 * The logo provider id to show for a model row: for the relay provider it is
 * resolved per model; `null` for every other provider.
 */
internal fun relayLogo(providerId: String, model: ModelInfo): String? =
    if (providerId == "relayroom") modelLogoProvider(providerId, model.id) else null

// ───── add a model by id ─────

/** A text field and button that add a model by its id, clearing the field afterwards. */
@Composable
private fun AddModelById(onAdd: (String) -> Unit) {
    // Plain remember, unlike the search query's rememberSaveable, so a half-typed id is not
    // restored after the state is recreated.
    var id by remember { mutableStateOf("") }
    SettingsSectionLabel("Add model by id")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Capitalisation and autocorrect are off and the keyboard is ASCII so that ids are entered
        // exactly as typed.
        OutlinedTextField(
            value = id,
            onValueChange = { id = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("e.g. llama-3.3-70b-instruct") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
            ),
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
        )
        Spacer(Modifier.size(MaterialTheme.spacing.smaller))
        // The id is passed untrimmed, then the field is cleared, and the button stays disabled
        // while the text is empty or only whitespace.
        FilledTonalButton(
            onClick = remember(onAdd) { { onAdd(id); id = "" } },
            enabled = id.isNotBlank(),
        ) { Text("Add") }
    }
}
