/*
 * Shows the user's categories split into expense and income groups and lets them add, edit or
 * delete one through a shared CategoryDialog. CategoriesScreen collects the view model's category
 * flow and keeps two pieces of local dialog state, the add flag and the selected category. Row
 * taps in CategoryGroup travel back up to set that selection. Confirming or deleting calls the
 * view model and then clears the state, which closes the dialog.
 */
package codes.tashif.paisa.ui.categories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Category
import codes.tashif.paisa.ui.components.CategoryBadge
import codes.tashif.paisa.ui.components.CircleIconButton
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.groupShape
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun CategoriesScreen(onBack: () -> Unit, viewModel: CategoriesViewModel = koinViewModel()) {
    val categories by viewModel.categories.collectAsState()
    // A non-null selected category both opens the edit dialog and supplies its data; setting it
    // back to null closes the dialog.
    var selected by remember { mutableStateOf<Category?>(null) }
    var showAddDialog by remember { mutableStateOf(false) }
    val haptics = rememberHaptics()
    PlatformBackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        DetailHeader(title = "Categories", onBack = onBack) {
            // The add button only flips the flag; the dialog itself is drawn after the main
            // column, further down in this composable.
            CircleIconButton(Icons.Rounded.Add, "Add category", onClick = { haptics.click(); showAddDialog = true })
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
        ) {
            // Only the exact type strings "expense" and "income" are shown, so a category with any
            // other type lands in neither group; an empty group also drops its section label.
            val expenses = categories.filter { it.type == "expense" }
            val incomes = categories.filter { it.type == "income" }
            if (expenses.isNotEmpty()) {
                SettingsSectionLabel("Expense")
                CategoryGroup(expenses) { selected = it }
            }
            if (incomes.isNotEmpty()) {
                SettingsSectionLabel("Income")
                CategoryGroup(incomes) { selected = it }
            }
        }
    }

    // Passing initial = null gives the dialog no category to prefill, and on confirm the four
    // chosen values go straight to addCategory.
    if (showAddDialog) {
        CategoryDialog(
            title = "New category",
            initial = null,
            onDismiss = { showAddDialog = false },
            onConfirm = { name, type, color, icon ->
                viewModel.addCategory(name, type, color, icon)
                showAddDialog = false
            },
        )
    }

    // The edit copies the selected category and replaces only name, type, colour and icon, so its
    // other fields, such as isDefault, carry through to updateCategory.
    selected?.let { category ->
        CategoryDialog(
            title = "Edit category",
            initial = category,
            onDismiss = { selected = null },
            onConfirm = { name, type, color, icon ->
                viewModel.updateCategory(category.copy(name = name, type = type, color = color, icon = icon))
                selected = null
            },
            // Default categories cannot be deleted
            onDelete = if (category.isDefault) null else {
                {
                    // Deleting plays the reject haptic, removes the category and clears the
                    // selection so the dialog closes.
                    haptics.reject()
                    viewModel.deleteCategory(category)
                    selected = null
                }
            },
        )
    }
}

/**
 * Renders one settings group of tappable rows, each reporting its category through onClick.
 */
@Composable
private fun CategoryGroup(categories: List<Category>, onClick: (Category) -> Unit) {
    val haptics = rememberHaptics()
    SettingsGroup {
        // Each row's shape comes from its index and the list size, so a row's shape can change
        // when categories are added or removed around it.
        categories.forEachIndexed { index, category ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = groupShape(groupPositionOf(index, categories.size)),
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { haptics.click(); onClick(category) }
                        .padding(
                            horizontal = MaterialTheme.spacing.medium,
                            vertical = MaterialTheme.spacing.small,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CategoryBadge(category.icon, category.name, category.color, size = 44.dp)
                    Spacer(Modifier.size(MaterialTheme.spacing.small))
                    // weight(1f) lets the text column fill the width left after the 44 dp badge
                    // and the spacer.
                    Column(Modifier.weight(1f)) {
                        Text(category.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // Default categories show the raw lowercase type after a prefix, for
                        // example "Default · expense", while others show it capitalised, so
                        // "income" becomes "Income".
                        Text(
                            if (category.isDefault) "Default · ${category.type}" else category.type.replaceFirstChar { it.uppercase() },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
