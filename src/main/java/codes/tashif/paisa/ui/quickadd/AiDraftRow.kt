package codes.tashif.paisa.ui.quickadd

/** One editable row in the AI review sheet. [key] is the row's stable identity. */
data class AiDraftRow(
    val key: Int,
    val selected: Boolean,
    val type: String,
    val amountText: String,
    val title: String,
    val note: String,
    val date: String,
    val time: String,
    val categoryId: Int?,
    val accountId: Int?,
    val origin: String,
    /** Note about a possible duplicate, or null when there is none. */
    val duplicateNote: String? = null,
) {
    /** Parsed amount, or null when blank, non-numeric, or not a positive finite number. */
    val amount: Double?
        get() {
            val value = amountText.toDoubleOrNull()?.takeIf {
                // NaN already fails it > 0; isFinite drops Infinity, so "1e400", which parses to
                // Infinity, gives null. Zero and negatives also give null.
                it > 0 && it.isFinite()
            }
            return value
        }
}
