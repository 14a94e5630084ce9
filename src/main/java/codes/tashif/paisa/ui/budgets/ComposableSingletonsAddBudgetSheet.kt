/*
 * Defines fixed text for the add-budget sheet: a plain field label and semi-bold button text.
 */
package codes.tashif.paisa.ui.budgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the add-budget sheet
internal val monthlyLimitLabel: @Composable () -> Unit = {
    Text(
        text = "Monthly limit",
    )
}

/**
 * Its RowScope receiver lets it be passed directly as a Material button's content slot.
 */
internal val addBudgetButtonContent: @Composable RowScope.() -> Unit = {
    Text(
            text = "Add budget",
            fontWeight = FontWeight.SemiBold,
        )
}
