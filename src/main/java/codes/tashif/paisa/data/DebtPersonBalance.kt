package codes.tashif.paisa.data

import androidx.room3.Embedded

/** A person with the sum of their debt entries (positive: they owe you). */
data class DebtPersonBalance(
    @Embedded val person: DebtPerson,
    val balance: Double,
)
