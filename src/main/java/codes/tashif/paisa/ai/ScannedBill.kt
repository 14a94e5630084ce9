package codes.tashif.paisa.ai

/**
 * Nothing here ties total to the sum of the item amounts.
 */
data class ScannedBill(
    val items: List<ScannedItem>,
    /** Total read from the bill, when one was read. */
    val total: Double?,
)
