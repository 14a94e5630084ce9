/*
 * Shows the user's budgets as an adaptive grid of cards, each showing how much has been spent
 * against it. The amount spent is worked out from the transaction list rather than stored. Four
 * state flows from the view model are collected, so a change to budgets, transactions, categories
 * or settings recomposes the grid and recomputes every card. With no budgets an empty-state
 * message replaces the grid, and deleting from a card calls the view model.
 */
package codes.tashif.paisa.ui.budgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.components.EmptyState
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.PaisaTopBar
import codes.tashif.paisa.ui.components.listPlacementSpring
import codes.tashif.paisa.ui.platform.VerticalScrollbarFor
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun BudgetsScreen(
    model: BudgetsViewModel = koinViewModel(),
) {
    val budgets by model.budgets.collectAsState()
    val transactions by model.transactions.collectAsState()
    val categories by model.categories.collectAsState()
    val settings by model.settings.collectAsState()
    // Settings may still be null before it first loads, so the currency symbol falls back to "₹".
    val currency = settings?.currency ?: "₹"

    Column(modifier = Modifier.fillMaxSize()) {
        PaisaTopBar(title = "Budgets", actions = budgetsTopBarActions)

        if (budgets.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(MaterialTheme.spacing.medium),
                contentAlignment = Alignment.Center,
            ) {
                EmptyState(title = "No budgets yet", subtitle = "Set monthly limits to stay on track")
            }
            // Returning from the Column lambda here means the grid and scrollbar are never
            // composed while the list is empty.
            return@Column
        }

        val gridState = rememberLazyGridState()
        Box(modifier = Modifier.fillMaxSize()) {
            // Adaptive cells fit as many columns of at least 340dp as the width allows, so 720dp
            // gives two and 300dp gives one. The bottom padding adds the floating nav inset so the
            // last card can scroll clear of it.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(340.dp),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(
                    start = MaterialTheme.spacing.medium,
                    end = MaterialTheme.spacing.medium,
                    bottom = MaterialTheme.spacing.extraLarge + LocalFloatingNavInset.current,
                ),
                verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
                horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
            ) {
                // Keying by id lets animateItem follow a card when budgets are reordered or
                // deleted.
                items(budgets, key = { it.id }) { budget ->
                    val category = budget.categoryId?.let { catId -> categories.find { it.id == catId } }
                    // Zero padding builds a year-month prefix, so month 3 becomes "03" and matches
                    // the start of the transaction date strings.
                    val monthStr = "${budget.year.toString().padStart(4, '0')}-${budget.month.toString().padStart(2, '0')}"
                    // Every transaction is scanned for each card on each recomposition. Overall
                    // budgets count all expenses in the month, and category budgets count only
                    // expenses in their own category.
                    val spent = transactions
                        .filter { it.type == "expense" && it.transactionDate.startsWith(monthStr) }
                        .filter { budget.categoryId == null || it.categoryId == budget.categoryId }
                        .sumOf { it.amount }
                    Box(modifier = Modifier.animateItem(placementSpec = listPlacementSpring())) {
                        // The title uses the budget's own name first, then the category name, then
                        // "Overall spending".
                        BudgetCard(
                            budget = budget,
                            budgetName = budget.budgetName ?: category?.name ?: "Overall spending",
                            spent = spent,
                            currency = currency,
                            categoryIcon = category?.icon,
                            categoryName = category?.name,
                            categoryColor = category?.color,
                            onDelete = { model.deleteBudget(budget) },
                        )
                    }
                }
            }
            // The scrollbar shares gridState with the grid and is pinned to the right edge over
            // it.
            VerticalScrollbarFor(state = gridState, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}
