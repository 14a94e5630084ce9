/*
 * Renders the transaction filter sheet and edits a TxFilters value without owning it. Every
 * control builds a new TxFilters with copy and passes it to onFiltersChange, and the caller passes
 * the result back in as filters along with a fresh resultCount, so edits apply live while the
 * sheet is open. The only local state is whether the date dialog is open, whether the category
 * grid is expanded, and the raw text of the amount fields. Dates move as yyyy-MM-dd strings and
 * are converted to UTC-midnight millis only inside DateRangeDialog.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.PillTabs
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

/**
 * Number of category chips shown while the grid is collapsed. Selected categories beyond this
 * count are still appended, so a collapsed grid can show more chips than this.
 */
private const val CATEGORIES_COLLAPSED = 10

/**
 * The filters sheet: kind selector, date presets plus a range picker,
 * an amount range, collapsible category and account grids, a source filter,
 * and a live "Show N transactions" button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilterSheet(
    filters: TxFilters,
    onFiltersChange: (TxFilters) -> Unit,
    categories: List<FilterMenuOption>,
    accounts: List<FilterMenuOption>,
    currency: String,
    resultCount: Int,
    onDismiss: () -> Unit,
) {
    // click is used for buttons and the custom-range chip, and tick for toggling chips.
    val h = rememberHaptics()
    // Skipping the partially expanded state makes the sheet open at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Kept outside AdaptiveSheet because the dialog is composed beside the sheet at the end of
    // this function, not inside its content.
    var showDateRange by remember { mutableStateOf(false) }

    AdaptiveSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = MaterialTheme.spacing.medium),
        ) {
            // Header with quick reset.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Filters",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // Replaces the filters with a default TxFilters(). The button is disabled while
                // filters.isActive is false, so there is nothing to clear.
                TextButton(
                    onClick = {
                        h.click()
                        onFiltersChange(TxFilters())
                    },
                    enabled = filters.isActive,
                ) { Text("Clear all") }
            }

            // weight(1f, fill = false) lets this scrolling area shrink so the button below stays
            // on screen, without stretching it when the content is short.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                Section("Type")
                // The null option stands for all types. The selected value is compared directly
                // with filters.type and with each category's type.
                PillTabs(
                    options = listOf(
                        "All" to null,
                        "Expenses" to "expense",
                        "Income" to "income",
                    ),
                    selected = filters.type,
                    onSelect = { type ->
                        // Drop category picks the new type can't contain.
                        onFiltersChange(
                            filters.copy(
                                type = type,
                                categoryIds = if (type == null) filters.categoryIds
                                else filters.categoryIds.filterTo(mutableSetOf()) { id ->
                                    categories.firstOrNull { it.id == id }?.type.let { t ->
                                        t == null || t == type
                                    }
                                },
                            ),
                        )
                    },
                )

                Section("Date")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                    verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                ) {
                    // A tap on the already selected preset sends back filters.withoutDate() alone,
                    // and any other tap sets the preset on top of withoutDate().
                    DatePreset.entries.forEach { preset ->
                        val selected = filters.datePreset == preset
                        Chip(selected, preset.label) {
                            h.tick()
                            onFiltersChange(
                                if (selected) filters.withoutDate()
                                else filters.withoutDate().copy(datePreset = preset),
                            )
                        }
                    }
                    // A custom range counts as active only when no preset is set and dateFrom is
                    // present, which is also why dateFrom!! in the label cannot be null.
                    val customActive = filters.datePreset == null && filters.dateFrom != null
                    FilterChip(
                        selected = customActive,
                        onClick = {
                            h.click()
                            showDateRange = true
                        },
                        label = {
                            Text(
                                if (customActive) customRangeLabel(filters.dateFrom!!, filters.dateTo)
                                else "Custom range",
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Rounded.DateRange,
                                contentDescription = null,
                                modifier = Modifier.size(FilterChipDefaults.IconSize),
                            )
                        },
                    )
                }

                Section("Amount")
                // Each edit reports both bounds together, so one field's change never drops the
                // other bound.
                AmountFields(
                    min = filters.minAmount,
                    max = filters.maxAmount,
                    currency = currency,
                    onChange = { min, max -> onFiltersChange(filters.copy(minAmount = min, maxAmount = max)) },
                )

                // Same rule the type switch uses to keep category picks: with no type filter, or a
                // category without a type, the chip is shown.
                val shownCategories = categories.filter {
                    filters.type == null || it.type == null || it.type == filters.type
                }
                if (shownCategories.isNotEmpty()) {
                    // Remembered inside the if, so the expanded flag is forgotten and returns to
                    // false whenever no categories are shown.
                    var showAllCategories by remember { mutableStateOf(false) }
                    // Example: 14 shown categories, collapsed, with a selected id at position 12
                    // gives the first 10 plus that one, which is 11 chips. distinct drops selected
                    // ids already among the first 10.
                    val visible = if (showAllCategories || shownCategories.size <= CATEGORIES_COLLAPSED) {
                        shownCategories
                    } else {
                        // Always surface the selected ones, even past the fold.
                        (shownCategories.take(CATEGORIES_COLLAPSED) +
                            shownCategories.filter { it.id in filters.categoryIds }).distinct()
                    }
                    // The count covers every selected id in categoryIds, including ones the grid
                    // is not currently showing.
                    Section("Category", count = filters.categoryIds.size)
                    OptionChips(options = visible, selected = filters.categoryIds) {
                        onFiltersChange(filters.copy(categoryIds = it))
                    }
                    // The toggle appears only when there are more categories than the collapsed
                    // limit, and its label gives the full count, for example "Show all 14".
                    if (shownCategories.size > CATEGORIES_COLLAPSED) {
                        TextButton(onClick = { showAllCategories = !showAllCategories }) {
                            Text(
                                if (showAllCategories) "Show fewer"
                                else "Show all ${shownCategories.size}",
                            )
                        }
                    }
                }

                // The account section is left out entirely when there are no accounts.
                if (accounts.isNotEmpty()) {
                    Section("Account", count = filters.accountIds.size)
                    OptionChips(options = accounts, selected = filters.accountIds) {
                        onFiltersChange(filters.copy(accountIds = it))
                    }
                }

                Section("Source")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                    verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                ) {
                    // Each source chip adds or removes its id from filters.sources, so any
                    // combination of sources can be selected.
                    TxSource.entries.forEach { source ->
                        val selected = source.id in filters.sources
                        Chip(selected, source.label) {
                            h.tick()
                            onFiltersChange(
                                filters.copy(
                                    sources = if (selected) filters.sources - source.id
                                    else filters.sources + source.id,
                                ),
                            )
                        }
                    }
                }
                // Leaves space at the bottom of the scroll area above the button.
                Spacer(Modifier.height(MaterialTheme.spacing.medium))
            }

            // Sticky live-count apply button.
            Button(
                onClick = {
                    h.click()
                    onDismiss()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = MaterialTheme.spacing.small)
                    .height(56.dp),
                shape = MaterialTheme.shapes.extraLarge,
            ) {
                // The button only dismisses, because filters are already applied. The label
                // wording depends on resultCount: 0 gives the "show anyway" text, 1 is singular,
                // and any other value is plural.
                Text(
                    when (resultCount) {
                        0 -> "No matches. Show anyway"
                        1 -> "Show 1 transaction"
                        else -> "Show $resultCount transactions"
                    },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }

    // On Apply the dialog closes first, then the range is set on top of withoutDate(), so the
    // custom range replaces any preset. A null `to` is passed through unchanged.
    if (showDateRange) {
        DateRangeDialog(
            from = filters.dateFrom,
            to = filters.dateTo,
            onDismiss = { showDateRange = false },
            onApply = { from, to ->
                showDateRange = false
                onFiltersChange(filters.withoutDate().copy(dateFrom = from, dateTo = to))
            },
        )
    }
}

/**
 * Appends the count only when it is positive, for example "Category · 2". A zero count shows just
 * the title.
 */
@Composable
private fun Section(title: String, count: Int = 0) {
    Text(
        if (count > 0) "$title · $count" else title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = MaterialTheme.spacing.medium, bottom = MaterialTheme.spacing.smaller),
    )
}

/**
 * Shows a check icon as the leading icon only while selected. Unselected chips have no leading
 * icon.
 */
@Composable
private fun Chip(selected: Boolean, label: String, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = if (selected) {
            {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(FilterChipDefaults.IconSize),
                )
            }
        } else null,
    )
}

/**
 * Toggles an option's id in the selected set and reports the new set. The option's own icon is
 * swapped for a check while it is selected.
 */
@Composable
private fun OptionChips(
    options: List<FilterMenuOption>,
    selected: Set<Int>,
    onChange: (Set<Int>) -> Unit,
) {
    val h = rememberHaptics()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
    ) {
        options.forEach { option ->
            val isSelected = option.id in selected
            FilterChip(
                selected = isSelected,
                onClick = {
                    h.tick()
                    onChange(if (isSelected) selected - option.id else selected + option.id)
                },
                label = { Text(option.name) },
                leadingIcon = {
                    Icon(
                        imageVector = if (isSelected) Icons.Rounded.Check else option.icon,
                        contentDescription = null,
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                },
            )
        }
    }
}

/**
 * Holds the raw text locally so partial input such as "12." or "1,000" is kept as typed, and only
 * the parsed values go to onChange.
 */
@Composable
private fun AmountFields(
    min: Double?,
    max: Double?,
    currency: String,
    onChange: (Double?, Double?) -> Unit,
) {
    // Seeded once from the incoming values. Later changes from the parent are picked up only by
    // the reset rule below.
    var minText by remember { mutableStateOf(min?.amountText().orEmpty()) }
    var maxText by remember { mutableStateOf(max?.amountText().orEmpty()) }
    // Keep the fields in sync when the filters change from outside (reset).
    if (min == null && minText.toDoubleOrNull() != null) minText = ""
    // Clears a field only when the parent value is null but the text still parses. Example: typing
    // "-5" sends a null minimum because toAmount rejects negatives, so the text is then cleared.
    // Text that does not parse, such as "1,000", is left alone.
    if (max == null && maxText.toDoubleOrNull() != null) maxText = ""

    Row(
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
    ) {
        // Each field sends its own new text together with the other field's current text, both
        // parsed the same way.
        OutlinedTextField(
            value = minText,
            onValueChange = {
                minText = it
                onChange(it.toAmount(), maxText.toAmount())
            },
            modifier = Modifier.weight(1f),
            label = { Text("Min") },
            prefix = { Text(currency) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = MaterialTheme.shapes.large,
        )
        OutlinedTextField(
            value = maxText,
            onValueChange = {
                maxText = it
                onChange(minText.toAmount(), it.toAmount())
            },
            modifier = Modifier.weight(1f),
            label = { Text("Max") },
            prefix = { Text(currency) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = MaterialTheme.shapes.large,
        )
    }
}

/**
 * Whole numbers lose the ".0", so 250.0 becomes "250", while 12.5 stays "12.5".
 */
private fun Double.amountText(): String =
    if (this % 1.0 == 0.0) toLong().toString() else toString()

/**
 * Strips commas and surrounding spaces, then parses. Blank, unparseable, or negative input gives
 * null. Example: "1,250.50" becomes 1250.5, and "-3" becomes null.
 */
private fun String.toAmount(): Double? =
    replace(",", "").trim().toDoubleOrNull()?.takeIf { it >= 0 }

/**
 * Seeds the picker from the current range strings. A string that cannot be parsed seeds nothing
 * because toMillis returns null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateRangeDialog(
    from: String?,
    to: String?,
    onDismiss: () -> Unit,
    onApply: (from: String, to: String?) -> Unit,
) {
    val state = rememberDateRangePickerState(
        initialSelectedStartDateMillis = from?.toMillis(),
        initialSelectedEndDateMillis = to?.toMillis(),
    )
    // Apply is enabled only once a start date is picked. The end date may still be unset, and it
    // is then passed on as null.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val start = state.selectedStartDateMillis ?: return@TextButton
                    onApply(start.toDay(), state.selectedEndDateMillis?.toDay())
                },
                enabled = state.selectedStartDateMillis != null,
            ) { Text("Apply") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) {
        // showModeToggle = false hides the switch to text input, so dates can only be picked from
        // the calendar.
        DateRangePicker(state = state, modifier = Modifier.weight(1f), showModeToggle = false)
    }
}

/** Picker millis are UTC midnight of the picked day. */
private fun String.toMillis(): Long? =
    runCatching { LocalDate.parse(this).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds() }.getOrNull()

/**
 * Formats picker millis in the same yyyy-MM-dd pattern that toMillis parses, so a chosen range
 * round-trips through TxFilters.
 */
private fun Long.toDay(): String = formatDate(this, "yyyy-MM-dd", true)
