/*
 * Builds and shows a searchable model picker. pickerGroups turns provider statuses and the catalog
 * into one group per keyed provider, and can drop models that do not take images. ModelPickerSheet
 * filters each group by the search text with filterModels, hides groups left with no models, and
 * lists the rest in one lazy list: a header per provider, then up to the current row limit, then a
 * "Show more" button. Tapping a row passes the provider id and model id to onPick. PickerRow draws
 * a single entry.
 */
package codes.tashif.paisa.ui.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.ai.CatalogState
import codes.tashif.paisa.ai.ProviderStatus
import codes.tashif.paisa.ai.catalog.ModelInfo
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.SearchLeadingIcon
import codes.tashif.paisa.ui.theme.spacing

/**
 * Builds one picker group per provider that has a saved key.
 *
 * @param needsImage drop models known not to accept image input; models whose
 *   image support is unknown are kept.
 */
fun pickerGroups(
    providers: List<ProviderStatus>,
    catalog: CatalogState,
    needsImage: Boolean,
): List<PickerGroup> =
    providers.filter { it.hasKey }.map { status ->
        val models = catalog.models[status.info.id] ?: emptyList()
        // A provider with no catalog entry still gets a group with no models. The `!= false` test
        // keeps both true and null, so models with flags true, false and null leave two behind.
        PickerGroup(
            status.info.id,
            status.info.name,
            if (needsImage) models.filter { it.acceptsImage != false } else models,
        )
    }

/**
 * Provider-grouped, search-first bottom sheet for picking a model.
 *
 * @param markUnknownImage flag models whose image support is unknown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPickerSheet(
    groups: List<PickerGroup>,
    markUnknownImage: Boolean,
    onPick: (providerId: String, modelId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The search text drives both the filtered list and the reset of limit below.
    var query by remember { mutableStateOf("") }
    // This one limit applies to every group. A single "Show more" tap raises it from 40 to 80 for
    // all providers, not just the one tapped.
    var limit by remember(query) { mutableIntStateOf(PAGE) } // rows shown per group; reset when the query changes
    // This is only recomputed when groups or query change. Groups with no remaining matches are
    // removed so that no header appears without rows.
    val filtered = remember(groups, query) {
        groups.map { g ->
            g.copy(models = filterModels(g.models, query))
        }.filter { it.models.isNotEmpty() }
    }
    AdaptiveSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .padding(horizontal = MaterialTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            Text("Add model", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("Search models") },
                leadingIcon = {
                    SearchLeadingIcon(
                        query = query,
                        onClear = { query = "" },
                    )
                },
                shape = MaterialTheme.shapes.extraLarge,
            )
            // The unfiltered groups are checked first. This separates having no keyed provider
            // from a query that matches nothing, and each case gets its own note.
            if (groups.isEmpty()) {
                NoteCard("Save a key for a provider first. Only providers with keys are listed.")
            } else if (filtered.isEmpty()) {
                NoteCard("No models match.")
            } else {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // The "h:", "m:" and "more:" key prefixes keep header, row and button keys
                    // distinct in the single list. Model ids must therefore be unique within a
                    // provider.
                    filtered.forEach { g ->
                        item(key = "h:${g.providerId}") {
                            Row(
                                modifier = Modifier.padding(top = MaterialTheme.spacing.small, bottom = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                ProviderAvatar(g.providerId, size = 28.dp)
                                Spacer(Modifier.size(MaterialTheme.spacing.smaller))
                                // The count is every match in the group, not just the visible
                                // rows. With 95 matches the header shows 95 while only 40 rows are
                                // listed.
                                Text(
                                    "${g.providerName} · ${g.models.size}",
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                        // take returns the whole list when the group has fewer models than limit.
                        val shown = g.models.take(limit)
                        items(shown, key = { "m:${g.providerId}:${it.id}" }) { m ->
                            val logo = relayLogo(g.providerId, m)
                            // Only a null flag is marked. Models with false are never tagged, and
                            // pickerGroups has already dropped them when images are needed.
                            val unknown = markUnknownImage && m.acceptsImage == null
                            PickerRow(m, logo, unknown) { onPick(g.providerId, m.id) }
                        }
                        // The button stays while matches exceed the limit. With 95 matches, limit
                        // goes from 40 to 80 to 120, and the button disappears after the second
                        // tap.
                        if (g.models.size > limit) {
                            item(key = "more:${g.providerId}") {
                                TextButton(onClick = { limit += PAGE }) { Text("Show more") }
                            }
                        }
                    }
                    // Trailing space so the last row is not flush with the sheet's bottom edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}


/**
 * Page size, used both as the starting limit and as the step added by each "Show more".
 */
private const val PAGE = 40

@Composable
private fun PickerRow(
    model: ModelInfo,
    logoProviderId: String?,
    unknownImage: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null logo id skips both the avatar and its spacer, so the text starts at the row edge.
        if (logoProviderId != null) {
            ProviderAvatar(logoProviderId, size = 36.dp)
            Spacer(Modifier.size(MaterialTheme.spacing.small))
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier) {
            Text(model.name, style = MaterialTheme.typography.titleSmall)
            // The id is shown as a second line only when it differs from the display name, so the
            // same text never appears twice.
            if (model.name != model.id) {
                Text(
                    model.id,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The extra label is passed only when the caller marked image support as unknown;
            // otherwise it is null.
            ModelBadges(
                model = model,
                extra = if (unknownImage) "Image support unknown" else null,
            )
        }
    }
}
