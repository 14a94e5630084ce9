package codes.tashif.paisa.ui.debts.split

import codes.tashif.paisa.data.repository.DebtShare

/** The live result the preview + Save both read (computed once per recompose). */
data class SplitOutcome(
    val shares: List<SplitShare>,
    val myShare: Double,
    val left: Double,
    val problem: SplitProblem?,
) {
    /**
     * Save is enabled exactly when this holds.
     */
    fun isValid(): Boolean = problem == null

    /** Shares owed to me: positive amounts only. */
    fun owedToMe(): List<DebtShare> =
        shares.filter { it.amount > 0.0 }.map { it.person.toShare(it.amount) }

    /** Sum of all shares, my share and the remainder, or null when not positive. */
    fun total(): Double? {
        // With no shares the total is myShare plus left alone.
        var sum = 0.0
        for (s in shares) sum += s.amount
        // The positivity check runs after toPaise, on its result.
        return toPaise(sum + myShare + left).takeIf { it > 0.0 }
    }
}
