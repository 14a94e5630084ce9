/*
 * Renders the filter bar as one horizontally scrolling row, driven entirely by an immutable
 * TxFilters value. activeChips turns the filters into ActiveFilter entries, each pairing a label
 * and icon with a function that returns a copy of the filters with that group cleared.
 * FilterChipRow shows those entries as removable chips and offers quick chips for groups that are
 * still unset. The row holds no filter state of its own: every change goes out through
 * onFiltersChange or onClearAll, so the caller must pass the new filters back for the chips to
 * change.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.TrendingDown
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * The filter row above the transaction list: a dedicated **Filters** chip first (opens the
 * filter sheet and carries the active-filter count), then one dismissible chip per active filter,
 * quick-add suggestion chips for untouched filters, and a trailing "Clear all" once anything
 * — chips or the search query — is in play.
 */
@Composable
fun FilterChipRow(
    filters: TxFilters,
    hasQuery: Boolean,
    currency: String,
    categories: List<FilterMenuOption>,
    accounts: List<FilterMenuOption>,
    onFiltersChange: (TxFilters) -> Unit,
    onClearAll: () -> Unit,
    onOpenSheet: () -> Unit,
) {
    val haptics = rememberHaptics()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = MaterialTheme.spacing.smaller),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Filters chip looks selected and carries a count badge only while some filter is
        // active; otherwise it has no trailing icon.
        val active = filters.isActive
        FilterChip(
            selected = active,
            onClick = {
                haptics.click()
                onOpenSheet()
            },
            label = { Text("Filters") },
            leadingIcon = { Icon(Icons.Rounded.Tune, contentDescription = null, modifier = Modifier.size(FilterChipDefaults.IconSize)) },
            trailingIcon = if (filters.isActive) {
                { Badge { Text("${filters.activeCount}") } }
            } else {
                null
            },
        )
        // Each chip is keyed by its label, so removing an earlier chip does not shift composition
        // state onto the chips after it. Tapping a chip applies that chip's remove function to the
        // current filters and reports the resulting copy.
        activeChips(filters, currency, categories, accounts).forEach { chip ->
            key(chip.label) {
                ActiveChip(chip, onRemove = {
                    haptics.tick()
                    onFiltersChange(chip.remove(filters))
                })
            }
        }
        // Quick chips appear only for groups that are still unset. Picking Expenses sets type,
        // which hides both type quick chips and adds an active Expenses chip in their place.
        if (filters.type == null) {
            QuickChip("Expenses", Icons.AutoMirrored.Rounded.TrendingDown) {
                onFiltersChange(filters.copy(type = "expense"))
            }
            QuickChip("Income", Icons.AutoMirrored.Rounded.TrendingUp) {
                onFiltersChange(filters.copy(type = "income"))
            }
        }
        if (!filters.hasDate) {
            QuickChip("This month", Icons.Rounded.CalendarMonth) {
                onFiltersChange(filters.copy(datePreset = DatePreset.THIS_MONTH))
            }
        }
        // Adds a source filter holding just the SMS source id.
        if (filters.sources.isEmpty()) {
            QuickChip("From SMS", Icons.Rounded.Sms) {
                onFiltersChange(filters.copy(sources = setOf(TxSource.SMS.id)))
            }
        }
        // The button also appears when only a search query is present, so it can be reached even
        // with no filter chips shown. What it resets is up to onClearAll.
        if (filters.isActive || hasQuery) {
            TextButton(onClick = {
                haptics.click()
                onClearAll()
            }) { Text("Clear all") }
        }
    }
}

@Composable
private fun QuickChip(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Always drawn unselected, because once tapped the same filter appears as an active chip and
    // this quick chip is no longer shown.
    val haptics = rememberHaptics()
    FilterChip(
        selected = false,
        onClick = {
            haptics.toggle(true)
            onClick()
        },
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(FilterChipDefaults.IconSize)) },
    )
}

@Composable
private fun ActiveChip(filter: ActiveFilter, onRemove: () -> Unit) {
    // A tap anywhere on the chip removes the filter. The close icon carries no click handler of
    // its own and only supplies the accessible "Remove …" description.
    InputChip(
        selected = true,
        onClick = onRemove,
        label = { Text(filter.label, maxLines = 1) },
        leadingIcon = {
            Icon(
                filter.icon,
                contentDescription = null,
                modifier = Modifier.size(InputChipDefaults.IconSize),
            )
        },
        trailingIcon = {
            Icon(
                Icons.Rounded.Close,
                contentDescription = "Remove ${filter.label}",
                modifier = Modifier.size(InputChipDefaults.IconSize),
            )
        },
    )
}

/**
 * Builds chips in a fixed order: type, date, category, account, amount, source. At most one chip
 * is added per group, and each remove lambda clears only its own group.
 */
private fun activeChips(
    f: TxFilters,
    currency: String,
    categories: List<FilterMenuOption>,
    accounts: List<FilterMenuOption>,
): List<ActiveFilter> = buildList {
    // A type of "income" gives the Income chip; any other non-null type is labelled Expenses.
    f.type?.let { type ->
        add(
            ActiveFilter(
                if (type == "income") "Income" else "Expenses",
                if (type == "income") Icons.AutoMirrored.Rounded.TrendingUp else Icons.AutoMirrored.Rounded.TrendingDown,
            ) { it.copy(type = null) },
        )
    }
    if (f.hasDate) {
        // The preset's label wins. Without a preset, hasDate is expected to imply dateFrom is set,
        // because the !! would throw otherwise.
        val label = f.datePreset?.label ?: customRangeLabel(f.dateFrom!!, f.dateTo)
        add(ActiveFilter(label, Icons.Rounded.CalendarMonth) { it.withoutDate() })
    }
    if (f.categoryIds.isNotEmpty()) {
        // With a single id, the category name is looked up in the options and falls back to "1
        // category" when that id is not listed; with ids {3, 7} the label reads "2 categories".
        val label = if (f.categoryIds.size == 1) {
            categories.firstOrNull { it.id in f.categoryIds }?.name ?: "1 category"
        } else {
            "${f.categoryIds.size} categories"
        }
        add(ActiveFilter(label, Icons.Rounded.Category) { it.copy(categoryIds = emptySet()) })
    }
    if (f.accountIds.isNotEmpty()) {
        val label = if (f.accountIds.size == 1) {
            accounts.firstOrNull { it.id in f.accountIds }?.name ?: "1 account"
        } else {
            "${f.accountIds.size} accounts"
        }
        add(ActiveFilter(label, Icons.Rounded.AccountBalanceWallet) { it.copy(accountIds = emptySet()) })
    }
    if (f.hasAmount) {
        val min = f.minAmount?.let { formatMoney(currency, it) }
        val max = f.maxAmount?.let { formatMoney(currency, it) }
        // With min 100 and max 500 the label is both formatted values joined by a dash; with only
        // min it reads "… or more". The else branch expects max to be set.
        val label = when {
            min != null && max != null -> "$min – $max"
            min != null -> "$min or more"
            else -> "Up to $max"
        }
        add(ActiveFilter(label, Icons.Rounded.Payments) { it.withoutAmount() })
    }
    if (f.sources.isNotEmpty()) {
        // Labels follow TxSource.entries order, not set order, and ids that match no entry add
        // nothing to the label.
        val label = TxSource.entries.filter { it.id in f.sources }.joinToString(", ") { it.label }
        add(ActiveFilter(label, Icons.Rounded.Sms) { it.copy(sources = emptySet()) })
    }
}
