package codes.tashif.paisa.ui.debts.split

import codes.tashif.paisa.data.repository.DebtShare

/**
 * One person on the bill. Either an existing contact ([personId] set)
 * or a new one known only by [name].
 */
data class SplitPerson(
    val personId: Int?,
    val name: String
) {
    /** Id used to key the plan's per-person maps. */
    val key: String
        get() = personId?.let { "p:$it" } ?: "n:${name.trim().lowercase()}"

    /**
     * Existing contacts are identified by id alone, so the name is sent only for new people,
     * trimmed.
     */
    fun toShare(amount: Double): DebtShare =
        DebtShare(personId = personId, newName = if (personId == null) name.trim() else null, amount = amount)
}
