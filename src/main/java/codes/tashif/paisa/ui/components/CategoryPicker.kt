/*
 * Shows one filter chip with a small badge for each category whose type equals filterType, in a
 * wrapping row. A chip is checked when its id equals selectedCategoryId, and a tap only reports
 * the id through onSelect.
 */
package codes.tashif.paisa.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Category
import codes.tashif.paisa.ui.theme.spacing

/** Chips for the categories of [filterType] ("expense" or "income"); the selected one is checked. */
@Composable
fun CategoryPicker(
    categories: List<Category>,
    selectedCategoryId: Int?,
    onSelect: (Int) -> Unit,
    filterType: String,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
    ) {
        // The type match is exact and case-sensitive. A selected id that belongs to the other type
        // is filtered out here, so no chip shows as checked.
        categories.filter { it.type == filterType }.forEach { category ->
            FilterChip(
                selected = category.id == selectedCategoryId,
                onClick = { onSelect(category.id) },
                label = { Text(category.name) },
                leadingIcon = { CategoryBadge(category.icon, category.name, category.color, size = 24.dp) },
            )
        }
    }
}
