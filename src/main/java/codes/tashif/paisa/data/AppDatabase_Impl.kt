/*
 * Builds the concrete database: AppDatabaseOpenDelegate handles opening the schema, an
 * invalidation tracker watches the tables named in TABLES, and each DAO is created on first
 * request and then reused. The open delegate reaches the tracker set-up through
 * initInvalidationTracker, and every DAO Flow depends on the tracker knowing its table names.
 */
package codes.tashif.paisa.data

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection

/** The implementation Room builds: AppDatabaseOpenDelegate for the schema, and one DAO of each kind. */
@Suppress("ktlint:standard:backing-property-naming")
class AppDatabase_Impl : AppDatabase() {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still share one
     * AccountDao; the other DAOs below follow the same rule.
     */
    private val _accountDao: Lazy<AccountDao> = lazy { AccountDao_Impl(this) }
    private val _categoryDao: Lazy<CategoryDao> = lazy { CategoryDao_Impl(this) }
    private val _transactionDao: Lazy<TransactionDao> = lazy { TransactionDao_Impl(this) }
    private val _budgetDao: Lazy<BudgetDao> = lazy { BudgetDao_Impl(this) }
    private val _savingsGoalDao: Lazy<SavingsGoalDao> = lazy { SavingsGoalDao_Impl(this) }
    private val _recurringTransactionDao: Lazy<RecurringTransactionDao> = lazy { RecurringTransactionDao_Impl(this) }
    private val _settingsDao: Lazy<SettingsDao> = lazy { SettingsDao_Impl(this) }
    private val _unrecognizedSmsDao: Lazy<UnrecognizedSmsDao> = lazy { UnrecognizedSmsDao_Impl(this) }
    private val _merchantMappingDao: Lazy<MerchantMappingDao> = lazy { MerchantMappingDao_Impl(this) }
    private val _debtDao: Lazy<DebtDao> = lazy { DebtDao_Impl(this) }

    protected override fun createOpenDelegate(): RoomOpenDelegate = AppDatabaseOpenDelegate(this)

    /**
     * No shadow tables or views are registered, so only the names in TABLES are tracked; a Flow
     * over a table left out of it would not refresh.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(
        this, mutableMapOf(), mutableMapOf(), *TABLES,
    )

    /** The open delegate's hook into the protected tracker set-up. */
    internal suspend fun initInvalidationTracker(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
    }

    /**
     * Clears only the tables listed in TABLES, so a table left out of the array keeps its rows.
     */
    override suspend fun clearAllTables() {
        performClear(this, true, *TABLES)
    }

    override fun accountDao(): AccountDao = _accountDao.value
    override fun categoryDao(): CategoryDao = _categoryDao.value
    override fun transactionDao(): TransactionDao = _transactionDao.value
    override fun budgetDao(): BudgetDao = _budgetDao.value
    override fun savingsGoalDao(): SavingsGoalDao = _savingsGoalDao.value
    override fun recurringTransactionDao(): RecurringTransactionDao = _recurringTransactionDao.value
    override fun settingsDao(): SettingsDao = _settingsDao.value
    override fun unrecognizedSmsDao(): UnrecognizedSmsDao = _unrecognizedSmsDao.value
    override fun merchantMappingDao(): MerchantMappingDao = _merchantMappingDao.value
    override fun debtDao(): DebtDao = _debtDao.value

    private companion object {
        /**
         * Must name every entity's table exactly as its tableName, because both the tracker and
         * clearAllTables read this array.
         */
        val TABLES = arrayOf(
            "accounts", "categories", "transactions", "budgets", "savings_goals", "recurring_transactions",
            "settings", "unrecognized_sms", "merchant_mappings", "debt_people", "debt_entries",
        )
    }
}
