/*
 * Holds a debt entry's columns plus personName from a join.
 */
package codes.tashif.paisa.data

data class DebtEntryWithPerson(
    @androidx.room3.Embedded val entry: DebtEntry,
    val personName: String
)
