package codes.tashif.paisa.ui.home

import codes.tashif.paisa.data.Account

// Summary display
data class HomeSummary(
    val totalBalance: Double = 0.0,
    val monthIncome: Double = 0.0,
    val monthExpense: Double = 0.0,
    val currency: String = "₹",
    val creditCardDebt: Double = 0.0,
    val creditCardLimit: Double = 0.0,
    val creditCards: List<Account> = emptyList()
)
