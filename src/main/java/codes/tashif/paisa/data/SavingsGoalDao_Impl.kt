/*
 * Implements the empty SavingsGoalDao and runs no queries.
 */
package codes.tashif.paisa.data

import androidx.room3.RoomDatabase

@Suppress("ktlint:standard:backing-property-naming")
class SavingsGoalDao_Impl(
    @Suppress("unused") private val __db: RoomDatabase,
) : SavingsGoalDao
