package codes.tashif.paisa.ai

/**
 * A structured transaction draft.
 */
data class TransactionDraft(
    val amount: Double,
    val type: String,
    val title: String,
    val note: String = "",
    val date: String,
    val time: String? = null,
    val categoryName: String? = null,
    val accountName: String? = null,
)
