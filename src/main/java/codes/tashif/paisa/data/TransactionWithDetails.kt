package codes.tashif.paisa.data

/** A live transaction row joined with the names, icons and colours of its category and account. */
data class TransactionWithDetails(
    val id: Int,
    val amount: Double,
    val type: String,
    val categoryId: Int,
    val accountId: Int,
    val note: String,
    val transactionDate: String,
    val createdAt: String,
    val updatedAt: String,
    val attachmentPath: String?,
    val tags: String,
    val merchantName: String?,
    val bankName: String?,
    val smsBody: String?,
    val smsSender: String?,
    val accountNumber: String?,
    val balanceAfter: Double?,
    val transactionHash: String?,
    val source: String,
    val currency: String,
    val reference: String?,
    val isDeleted: Boolean,
    val syncId: String?,
    val syncStamp: Long,
    val categoryName: String,
    val categoryIcon: String,
    val categoryColor: String,
    val accountName: String,
    val accountIcon: String,
) {
    /** The merchant when known, else the note, else the category name. */
    val displayTitle: String
        get() = merchantName?.takeIf { it.isNotBlank() } ?: note.ifBlank { categoryName }
}
