package codes.tashif.paisa.ui.budgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import codes.tashif.paisa.ui.components.InfoTip

// Top bar action explaining how budgets work
internal val budgetsTopBarActions: @Composable RowScope.() -> Unit = {
    InfoTip(
            title = "How budgets work",
            text = "A budget is a monthly limit for one category, or for all spending. " +
                "The wavy bar fills as you spend this month and starts over on the 1st.",
        )
}
