package codes.tashif.paisa.ai

/** What the model needs as grounding: dates and the user's own category/account names. */
data class QuickAddContext(
    val today: String,
    val weekday: String,
    val currency: String,
    val expenseCategories: List<String>,
    val incomeCategories: List<String>,
    val accounts: List<String>,
)
