/*
 * Shows each add sheet whose kind is open in the shared ShellState, and gives it a dismiss
 * callback that closes only that kind.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.runtime.Composable
import codes.tashif.paisa.ui.accounts.AddAccountSheetHost
import codes.tashif.paisa.ui.budgets.AddBudgetSheet
import codes.tashif.paisa.ui.debts.AddDebtPersonSheet
import codes.tashif.paisa.ui.transaction.AddTransactionSheet

/** Renders whichever add sheets are open in [state]. */
@Composable
fun AddSheetsHost(state: ShellState) {
    // The four checks are independent, so more than one sheet renders if several kinds are open;
    // the transaction sheet's AI action closes that sheet before opening the full-screen AI view.
    if (state.isOpen(AddSheet.TRANSACTION)) {
        AddTransactionSheet(
            onDismiss = { state.close(AddSheet.TRANSACTION) },
            onOpenAi = {
                state.close(AddSheet.TRANSACTION)
                state.open(FullScreen.AI)
            },
        )
    }
    if (state.isOpen(AddSheet.BUDGET)) {
        AddBudgetSheet(onDismiss = { state.close(AddSheet.BUDGET) })
    }
    if (state.isOpen(AddSheet.ACCOUNT)) {
        AddAccountSheetHost(onDismiss = { state.close(AddSheet.ACCOUNT) })
    }
    if (state.isOpen(AddSheet.DEBT_PERSON)) {
        AddDebtPersonSheet(onDismiss = { state.close(AddSheet.DEBT_PERSON) })
    }
}
