/*
 * Lists the eleven entities that make up schema version 14 and offers one DAO getter per data
 * area, ten in all; Room supplies the implementation.
 */
package codes.tashif.paisa.data

import androidx.room3.Database
import androidx.room3.RoomDatabase

/**
 * Any change to a listed entity's columns means raising this version number.
 */
@Database(
    entities = [
        Account::class, Category::class, Transaction::class, Budget::class, SavingsGoal::class,
        RecurringTransaction::class, Settings::class, UnrecognizedSms::class, MerchantMapping::class,
        DebtPerson::class, DebtEntry::class,
    ],
    version = 14,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
    abstract fun categoryDao(): CategoryDao
    abstract fun transactionDao(): TransactionDao
    abstract fun budgetDao(): BudgetDao
    abstract fun savingsGoalDao(): SavingsGoalDao
    abstract fun recurringTransactionDao(): RecurringTransactionDao
    abstract fun settingsDao(): SettingsDao
    abstract fun unrecognizedSmsDao(): UnrecognizedSmsDao
    abstract fun merchantMappingDao(): MerchantMappingDao
    abstract fun debtDao(): DebtDao
}
