/*
 * Renders one budget as a card showing the amount spent against its limit. The spent amount and
 * budget.budgetAmount give both the bar's fill fraction and the over-limit flag, and that flag
 * switches the bar colour, the amount colour and the "over" or "left" wording together. The delete
 * icon calls onDelete directly with a reject haptic; no confirmation is shown here, and the
 * default onDelete does nothing.
 */
package codes.tashif.paisa.ui.budgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Budget
import codes.tashif.paisa.ui.components.CategoryBadge
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.spacing

/**
 * One budget: its name and category badge, what was [spent] against the limit this month, and a
 * wavy bar that fills as the money goes (red once the limit is passed).
 */
@Composable
fun BudgetCard(
    budget: Budget,
    budgetName: String,
    spent: Double,
    currency: String,
    categoryIcon: String?,
    categoryName: String?,
    categoryColor: String?,
    onDelete: () -> Unit = {},
) {
    val haptics = rememberHaptics()
    // Both derived values depend on this limit being compared with spent in the same units.
    val limit = budget.budgetAmount
    // With a limit of zero or less, the bar is shown full. For example, spent 750 against 1000
    // gives 0.75, and spent 1200 against 1000 gives 1.2 before the bar clamps it.
    val fraction = if (limit > 0) (spent / limit).toFloat() else 1f
    // This is a strict comparison, so spending exactly the limit is not "over" and shows 0 left.
    val over = spent > limit
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            Modifier.padding(MaterialTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Overall-spending budgets have no category name, so the badge falls back to the
                // budget's own name.
                CategoryBadge(categoryIcon, categoryName ?: budgetName, categoryColor, size = 40.dp)
                Spacer(Modifier.size(MaterialTheme.spacing.small))
                Column(Modifier.weight(1f)) {
                    Text(
                        budgetName,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The month is zero-padded to two digits, so month 3 shows as "03", followed
                    // by the year and the budget type.
                    Text(
                        "${budget.month.toString().padStart(2, '0')}/${budget.year} · ${budget.budgetType}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The reject haptic plays on tap, and onDelete is called straight away.
                IconButton(onClick = { haptics.reject(); onDelete() }) {
                    Icon(Icons.Rounded.Delete, contentDescription = "Delete budget $budgetName")
                }
            }
            // The fraction is clamped to 0..1, so overspending such as 1.2 draws a full bar, and a
            // negative spent amount draws an empty one.
            LinearWavyProgressIndicator(
                progress = { fraction.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = if (over) expenseRed else MaterialTheme.colorScheme.primary,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${formatMoney(currency, spent)} of ${formatMoney(currency, limit)}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Over budget shows spent minus limit, for example 1200 against 1000 gives 200
                // over; otherwise it shows limit minus spent, for example 750 against 1000 gives
                // 250 left.
                Text(
                    if (over) "${formatMoney(currency, spent - limit)} over" else "${formatMoney(currency, limit - spent)} left",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (over) expenseRed else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
