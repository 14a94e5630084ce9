/*
 * Builds a tappable overview card that summarises debt balances across a list of people.
 * debtTotals splits the list into two totals, and their difference becomes the headline net
 * figure, shown as a magnitude with a phrase giving its direction. Under the headline, the private
 * Total helper renders the two totals side by side. Every amount goes through MoneyText, which
 * receives balancesHidden and a mask length, so all three figures are hidden or shown together.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.ui.components.MoneyText
import codes.tashif.paisa.ui.components.elasticCard
import codes.tashif.paisa.ui.format.debtTotals
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing

/**
 * Overview card that summarises debts across all people: the net position
 * (headline) plus the two totals. Tapping it calls [onOpen].
 */
@Composable
fun DebtsPanel(
    people: List<DebtPersonBalance>,
    currency: String,
    balancesHidden: Boolean,
    onOpen: () -> Unit,
) {
    // The pair is destructured by position: the first component feeds the green "Owed to you"
    // total and the second feeds the red "You owe" total.
    val (owedToMe, iOwe) = debtTotals(people)
    val onSurface = MaterialTheme.colorScheme.onSurface
    // Net is positive when others owe the user more than the user owes. For example, 120 owed to
    // you and 45 you owe gives 75.
    val net = owedToMe - iOwe
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .elasticCard()
            .clickable(onClick = onOpen),
        shape = OverviewShapes.heroAlone,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(Modifier.padding(MaterialTheme.spacing.medium)) {
            Text(
                "Debts",
                style = MaterialTheme.typography.labelLarge,
                color = onSurface.copy(alpha = 0.75f),
            )
            Row(verticalAlignment = Alignment.Bottom) {
                // Only the magnitude is shown, and the phrase beside it carries the sign. A net of
                // -75 therefore displays as 75 followed by "you owe overall".
                MoneyText(
                    currency = currency,
                    amount = kotlin.math.abs(net),
                    hidden = balancesHidden,
                    style = MaterialTheme.typography.titleLarge,
                    color = onSurface,
                    fontWeight = FontWeight.Bold,
                    maskCount = 6,
                    animated = true,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = when {
                        // The ±0.005 band treats small floating-point leftovers as zero. A net of
                        // 0.003 or -0.004 reads "even overall" instead of picking a direction.
                        net >= 0.005 -> "owed to you overall"
                        net <= -0.005 -> "you owe overall"
                        else -> "even overall"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = onSurface.copy(alpha = 0.65f),
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Total("Owed to you", owedToMe, incomeGreen, currency, balancesHidden, onSurface)
                Text("  ·  ", style = MaterialTheme.typography.labelMedium,
                    color = onSurface.copy(alpha = 0.4f))
                Total("You owe", iOwe, expenseRed, currency, balancesHidden, onSurface)
            }
        }
    }
}

/**
 * Emits a label and an amount as sibling composables with no layout of its own. It depends on the
 * caller's Row to place them horizontally.
 */
@Composable
private fun Total(
    label: String,
    amount: Double,
    color: Color,
    currency: String,
    hidden: Boolean,
    tint: Color,
) {
    Text("$label ", style = MaterialTheme.typography.labelMedium, color = tint.copy(alpha = 0.65f))
    MoneyText(
        currency = currency,
        amount = amount,
        hidden = hidden,
        style = MaterialTheme.typography.labelMedium,
        // Totals below the threshold are shown muted instead of in their accent colour
        color = if (amount >= 0.005) color else tint.copy(alpha = 0.65f),
        fontWeight = FontWeight.SemiBold,
        maskCount = 4,
    )
}
