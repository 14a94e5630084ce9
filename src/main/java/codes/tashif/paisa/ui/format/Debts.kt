package codes.tashif.paisa.ui.format

import codes.tashif.paisa.data.DebtPersonBalance

// Net balances within this counts as settled.
const val DEBT_SETTLED = 0.005

/** How a debt balance reads, from the user's point of view. */
fun debtStatus(balance: Double): String = when {
    // The threshold is inclusive, so 0.005 reads "Owes you" and 0.004 reads "Settled".
    balance >= DEBT_SETTLED -> "Owes you"
    balance <= -DEBT_SETTLED -> "You owe"
    else -> "Settled"
}

/** Totals across the ledger — returned as (owedToYou, youOwe), both positive. */
fun debtTotals(people: List<DebtPersonBalance>): Pair<Double, Double> {
    // Sides are summed apart so they don't cancel: balances 50 and -20 give (50.0, 20.0).
    val owedToYou = people.sumOf { it.balance.coerceAtLeast(0.0) }
    val youOwe = people.sumOf { (-it.balance).coerceAtLeast(0.0) }
    return owedToYou to youOwe
}
