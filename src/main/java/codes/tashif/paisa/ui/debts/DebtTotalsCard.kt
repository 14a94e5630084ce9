/*
 * Shows two debt totals side by side on a full-width card: what others owe the user on the left
 * and what the user owes on the right. Each amount goes through formatMoney with the same currency
 * and sits above a small caption. The left amount is always green. The right amount turns red only
 * at 0.005 or above.
 */
package codes.tashif.paisa.ui.debts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.incomeGreen
import codes.tashif.paisa.ui.theme.spacing

/**
 * owedToMe gets no threshold, so a zero or negative value still shows in green.
 */
@Composable
fun DebtTotalsCard(currency: String, owedToMe: Double, iOwe: Double) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Row(
            Modifier.padding(MaterialTheme.spacing.medium),
            verticalAlignment = Alignment.Top,
        ) {
            // Both columns take weight 1f, so they split the row's width equally whatever the
            // amount lengths.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(formatMoney(currency, owedToMe), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = incomeGreen)
                Text("owed to you", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // The colour check: for example, 0.004 or any negative iOwe stays in the muted
                // variant colour, while 0.005 and up is red.
                Text(
                    formatMoney(currency, iOwe), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                    color = if (iOwe >= 0.005) expenseRed else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text("you owe", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
