/*
 * Renders the editable line items of a bill split and reports every edit upward as a complete new
 * SplitPlan through onPlanChange, keeping no state of its own apart from the haptics handle. A
 * scan button hands control to onScan and shows a spinner while scanning is true. Each row edits a
 * line's name and amount and toggles which people own it, with replaceItem swapping in the changed
 * line by position. Beneath the rows, the gap between the outcome's total and the items' total is
 * described, along with any amount the outcome reports as left on nobody.
 */
package codes.tashif.paisa.ui.debts.split

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

/**
 * The line items behind a split, and the scan that fills them in.
 *
 * Each row carries a name, an amount, and the people it belongs to. A
 * line can be shared by several.
 *
 * Tax and tip are never part of a row. They appear as the difference
 * between the lines and the bill total, shared out the same way the
 * lines were.
 */
@Composable
fun SplitItemsEditor(
    plan: SplitPlan,
    outcome: SplitOutcome,
    currency: String,
    scanning: Boolean,
    onPlanChange: (SplitPlan) -> Unit,
    onScan: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = rememberHaptics()
    // Pairs of key and display name, in plan order, with the current user appended last under
    // ME_KEY when includeMe is set; every row's chips follow this order, and the list is empty
    // when there are no people and includeMe is off.
    val people =
        plan.people.map { it.key to it.name } +
            if (plan.includeMe) listOf(SplitPlan.ME_KEY to "You") else emptyList()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Disabled while scanning, so a second scan cannot be started until the first one
        // finishes.
        OutlinedButton(
            onClick = onScan,
            modifier = Modifier.fillMaxWidth(),
            enabled = !scanning,
            shape = MaterialTheme.shapes.extraLarge,
        ) {
            // The button content switches between a spinner with "Reading the bill" and a camera
            // icon with "Scan a bill", keeping the same 18dp leading size and spacing in both
            // states.
            if (scanning) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(MaterialTheme.spacing.smaller))
                Text("Reading the bill")
            } else {
                Icon(
                    imageVector = Icons.Rounded.PhotoCamera,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.width(MaterialTheme.spacing.smaller))
                Text("Scan a bill")
            }
        }

        // The explanatory hint appears only while there are no lines, and disappears as soon as
        // one is added.
        if (plan.items.isEmpty()) {
            Text(
                text =
                    "Each line goes to whoever had it. A line can be shared. " +
                        "Tax and tip follow those shares.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Rows are identified only by their index, and every callback builds its result from the
        // plan captured in this composition; removing a line shifts the indices of all the lines
        // after it.
        plan.items.forEachIndexed { index, item ->
            Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Names longer than 60 characters keep only their first 60, so a long paste is
                    // cut short instead of being refused.
                    OutlinedTextField(
                        value = item.name,
                        onValueChange = {
                            onPlanChange(replaceItem(plan, index, item.copy(name = it.take(60))))
                        },
                        modifier = Modifier.weight(1.4f),
                        singleLine = true,
                        label = { Text("Item") },
                        shape = MaterialTheme.shapes.extraLarge,
                    )
                    // Because the field shows item.amountText from the plan, an edit that fails
                    // AMOUNT is simply not reported and the text stays as it was.
                    OutlinedTextField(
                        value = item.amountText,
                        onValueChange = { text ->
                            if (text.matches(AMOUNT)) {
                                onPlanChange(replaceItem(plan, index, item.copy(amountText = text)))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Amount") },
                        prefix = { Text(currency) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        shape = MaterialTheme.shapes.extraLarge,
                    )
                    // Drops the line at this index and keeps the rest in order.
                    IconButton(
                        onClick = {
                            haptics.tick()
                            onPlanChange(plan.copy(items = plan.items.filterIndexed { i, _ -> i != index }))
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "Remove line",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }

                // With no one to assign a line to, the chip row is replaced by a prompt.
                if (people.isEmpty()) {
                    Text(
                        text = "Add someone above to assign this",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller)) {
                        people.forEach { (key, name) ->
                            val selected = key in item.who
                            // Tapping a chip toggles that key in item.who, removing it if present
                            // and adding it otherwise; a line may end up with several keys or
                            // none.
                            FilterChip(
                                selected = selected,
                                onClick = {
                                    haptics.tick()
                                    onPlanChange(
                                        replaceItem(
                                            plan,
                                            index,
                                            item.copy(who = if (key in item.who) item.who - key else item.who + key),
                                        ),
                                    )
                                },
                                label = { Text(name) },
                            )
                        }
                    }
                }
            }
        }

        // Appends a default BillItem at the end of the list.
        TextButton(
            onClick = {
                haptics.tick()
                onPlanChange(plan.copy(items = plan.items + BillItem()))
            },
        ) {
            Text("+ Add a line")
        }

        // The difference between the lines and the bill total: tax and
        // charges when positive, a discount when negative.
        outcome.total()?.let { total ->
            if (plan.items.any { it.amount > 0 }) {
                // Reached only when the outcome has a total and at least one line is above zero.
                // The ±0.004 band treats near-zero results as a match; for example, a total of 110
                // over lines of 100 gives 10 in tax and charges, while a total of 95 gives 5 off.
                val untaxed = toPaise(total - plan.itemsTotal)
                Text(
                    text =
                        when {
                            untaxed > 0.004 ->
                                "${formatMoney(currency, untaxed)} in tax and charges, split by what each person had"
                            untaxed < -0.004 ->
                                "${formatMoney(currency, -untaxed)} off, taken off in the same shares"
                            else -> "Items add up to the total"
                        },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The unassigned remainder is shown only from 0.005 upward, so smaller leftovers
                // pass silently.
                if (outcome.left >= 0.005) {
                    Text(
                        text = "${formatMoney(currency, outcome.left)} still on nobody",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Must match the whole input: optional digits, at most one dot, and at most two decimals. "12.5",
 * "." and "" pass, while "12.345" and "1,5" are rejected.
 */
private val AMOUNT = Regex("\\d*\\.?\\d{0,2}")

/**
 * Returns a copy of the plan in which only the line at index is swapped; an index outside the list
 * leaves every line unchanged.
 */
private fun replaceItem(
    plan: SplitPlan,
    index: Int,
    item: BillItem,
): SplitPlan = plan.copy(items = plan.items.mapIndexed { i, old -> if (i == index) item else old })
