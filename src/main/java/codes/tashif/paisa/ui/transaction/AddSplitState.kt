package codes.tashif.paisa.ui.transaction

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import codes.tashif.paisa.data.repository.DebtShare
import codes.tashif.paisa.ui.debts.split.SplitPlan
import codes.tashif.paisa.ui.debts.split.compute
import codes.tashif.paisa.ui.debts.split.splitProblemText

// UI state for the split card of one transaction line: the toggle, the expense split plan and
// the income repayment pickers, plus the derivations [shares]/[problem] read by the save gate.
class AddSplitState {
    var on by mutableStateOf(false) // the split toggle for this line
    var plan by mutableStateOf(SplitPlan())
    var personId by mutableStateOf<Int?>(null)
    var newName by mutableStateOf("")
    var amountText by mutableStateOf("")

    /** The derived shares for this line, or null when the toggle is on but the split is not
     *  valid or the person link is incomplete (so [problem] explains it). Off → empty.
     *  Expense → the friends who owe you, from [plan]. Income → the one person who paid you
     *  back, with [amountText] or, when that is empty, the line amount. */
    fun shares(isExpense: Boolean, amount: Double): List<DebtShare>? {
        // Off gives an empty list rather than null, so a line with no split is told apart from an
        // invalid split.
        if (!on) return emptyList()
        return if (isExpense) {
            val s = plan.compute(amount)
            // An invalid plan yields null rather than partial shares; [problem] then gives the
            // reason.
            if (!s.isValid()) return null
            s.owedToMe()
        } else {
            // An empty amount field falls back to the whole line amount; a null link means the
            // person or amount is incomplete.
            val link = personLinkOrNull(personId, newName, amountText.ifEmpty { formatPlain(amount) })
                ?: return null
            listOf(DebtShare(link.personId, link.newName, link.amount))
        }
    }

    /** Helper text under the toggle: a split problem, or the income repayment nudge. */
    fun problem(isExpense: Boolean, amount: Double): String =
        if (isExpense) splitProblemText(plan.compute(amount).problem) ?: "Check the split"
        else "Pick who paid you back and how much"
}
