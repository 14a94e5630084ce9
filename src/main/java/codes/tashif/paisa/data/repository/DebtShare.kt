package codes.tashif.paisa.data.repository

/** One person's part of a split: an existing person by id, or a new one by [newName]. */
data class DebtShare(
    val personId: Int?,
    val newName: String?,
    val amount: Double,
)
