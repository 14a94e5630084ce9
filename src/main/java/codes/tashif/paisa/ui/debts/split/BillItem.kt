package codes.tashif.paisa.ui.debts.split

/**
 * One line of a bill: its name, the amount as typed, and the plan keys ([SplitPlan.keys]) of
 * whoever had it.
 */
data class BillItem(
    val name: String = "",
    val amountText: String = "",
    val who: Set<String> = emptySet(),
) {
    /** The typed amount, or 0 while it is empty or unparseable. */
    val amount: Double get() = amountText.toDoubleOrNull() ?: 0.0
}
