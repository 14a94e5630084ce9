package codes.tashif.paisa.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.TransactionWithDetails

/**
 * Renders transactions as a contiguous group. Each row is told where it
 * sits in the group.
 */
@Composable
fun TransactionGroup(
    transactions: List<TransactionWithDetails>,
    row: @Composable (TransactionWithDetails, GroupPosition) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Keying by id keeps each row's remembered state with its transaction when rows are
        // reordered, inserted or removed.
        transactions.forEachIndexed { index, transaction ->
            // key by stable id
            key(transaction.id) {
                // Position depends on the total count, so adding or removing any row can change it
                // for others.
                row(transaction, groupPositionOf(index, transactions.size))
            }
        }
    }
}
