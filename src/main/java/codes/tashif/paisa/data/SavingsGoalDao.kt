package codes.tashif.paisa.data

import androidx.room3.Dao

/** Savings goals are read and written only through raw SQL (backup and sync); no query is needed yet. */
@Dao
interface SavingsGoalDao
