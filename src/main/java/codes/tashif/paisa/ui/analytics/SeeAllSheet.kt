/*
 * Shows a full ranked list in a bottom sheet: a title, a subtitle joining the period label with
 * the entry count, then a lazily built column of RankRow entries. Tapping a row passes that row's
 * group to onOpen, and onDismiss is handed to AdaptiveSheet.
 */
package codes.tashif.paisa.ui.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.theme.spacing

@Composable
fun SeeAllSheet(
    title: String,
    ranks: List<RankItem>,
    periodLabel: String,
    currency: String,
    onDismiss: () -> Unit,
    onOpen: (AnalyticsGroup) -> Unit,
) {
    // With skipPartiallyExpanded set to false, the modal sheet can rest half-open before expanding
    // fully.
    AdaptiveSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = MaterialTheme.spacing.medium))
        // The count comes from ranks.size, so twelve ranks read "… · 12 in total".
        Text("$periodLabel · ${ranks.size} in total", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = MaterialTheme.spacing.medium))
        Spacer(Modifier.height(MaterialTheme.spacing.small))
        // The extra bottom padding leaves space below the last row.
        LazyColumn(contentPadding = PaddingValues(start = MaterialTheme.spacing.medium, end = MaterialTheme.spacing.medium, bottom = MaterialTheme.spacing.extraLarge), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each group.key must be unique within ranks, because LazyColumn throws on duplicate
            // keys.
            items(ranks, key = { it.group.key }) { item ->
                RankRow(item, currency) { onOpen(item.group) }
            }
        }
    }
}
