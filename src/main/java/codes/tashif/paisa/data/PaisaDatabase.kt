/*
 * Owns the single AppDatabase for the process and its setup. get builds it once behind a lock.
 * build wires the Android driver, the 13 to 14 migration and the Seed callback. Seed fills a new
 * database, and adds the sync schema to an older one when it opens.
 */
package codes.tashif.paisa.data

import android.content.Context
import androidx.room3.Room
import androidx.room3.RoomDatabase
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.AndroidSQLiteDriver
import codes.tashif.paisa.data.sql.Sql
import codes.tashif.paisa.sync.SyncSchema

/**
 * The process-wide database. A new database gets the sync tables and triggers, then the settings
 * row, the two starting accounts (cash id 1, bank id 2) and the default categories.
 */
object PaisaDatabase {
    const val NAME = "paisa.db"

    @Volatile
    private var instance: AppDatabase? = null

    /**
     * Uses double-checked locking. The volatile read skips the lock once the database is built,
     * and the second check inside synchronized stops two racing callers from building two
     * databases. Using the application context keeps any activity from being held by the
     * singleton.
     */
    fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
        instance ?: build(context.applicationContext, NAME).also { instance = it }
    }

    /** Builds a database at [name]; `null` gives an in-memory one. */
    internal fun build(context: Context, name: String?): AppDatabase {
        val builder = if (name == null) {
            Room.inMemoryDatabaseBuilder(context) { AppDatabase_Impl() }
        } else {
            Room.databaseBuilder(context, name) { AppDatabase_Impl() }
        }
        return builder
            .setDriver(AndroidSQLiteDriver())
            .addMigrations(MIGRATION_13_14)
            .addCallback(Seed)
            .build()
    }

    /** Version 14 folded the "Others" expense category into "Other". */
    val MIGRATION_13_14 = object : Migration(13, 14) {
        override suspend fun migrate(connection: SQLiteConnection) {
            mergeOthersIntoOther(Sql.of(connection))
        }
    }

    private object Seed : RoomDatabase.Callback() {
        override suspend fun onCreate(connection: SQLiteConnection) {
            val sql = Sql.of(connection)
            // The sync schema is installed before any seed row, so its tables and triggers already
            // exist when the rows below are inserted.
            SyncSchema.install(sql)
            // A new database starts with onboardingCompleted 0, although both the Settings default
            // and its column default are 1.
            sql.exec("INSERT INTO settings (id, themeMode, currency, pinEnabled, biometricEnabled, notificationsEnabled, colorPalette, lastSmsScanAt, smsScanEnabled, onboardingCompleted) VALUES (1, 'system', '₹', 0, 0, 1, 'default', 0, 1, 0)")
            sql.exec("INSERT INTO accounts (id, name, type, openingBalance, currentBalance, icon, color, orderIndex, isDefault) VALUES (1, 'Cash', 'Cash', 0, 0, 'payments', '#B5EAD7', 0, 0)")
            // Ids are given explicitly, so Cash is always 1 and Bank Account is always 2. Only the
            // bank account has isDefault 1.
            sql.exec("INSERT INTO accounts (id, name, type, openingBalance, currentBalance, icon, color, orderIndex, isDefault) VALUES (2, 'Bank Account', 'Bank', 0, 0, 'account_balance', '#A0C4FF', 1, 1)")
            // Category ids are generated, and orderIndex is the list position: 0 for Salary
            // through 18 for the expense Other. Two rows are named Other and differ only by type.
            DEFAULT_CATEGORIES.forEachIndexed { i, (name, type, icon, color) ->
                sql.exec(
                    "INSERT INTO categories (name, type, icon, color, isDefault, orderIndex) VALUES (?, ?, ?, ?, 1, ?)",
                    name, type, icon, color, i,
                )
            }
        }

        // A database from before the sync tables gets them on its first open, and its rows get ids.
        override suspend fun onOpen(connection: SQLiteConnection) {
            val sql = Sql.of(connection)
            // Room calls onOpen after onCreate too, so this check also keeps a new database from
            // installing twice. For an older database, install runs, and its existing rows get ids
            // using a single tick value.
            if (!SyncSchema.isInstalled(sql)) {
                SyncSchema.install(sql)
                SyncSchema.backfillIds(sql, SyncSchema.tick(sql))
            }
        }
    }

    private data class DefaultCategory(val name: String, val type: String, val icon: String, val color: String)

    private val DEFAULT_CATEGORIES = listOf(
        DefaultCategory("Salary", "income", "💼", "#B5EAD7"),
        DefaultCategory("Freelance", "income", "💻", "#C7CEEA"),
        DefaultCategory("Interest", "income", "🏦", "#E2F0CB"),
        DefaultCategory("Other", "income", "💰", "#FFDAC1"),
        DefaultCategory("Food & Dining", "expense", "🍽️", "#FFB3BA"),
        DefaultCategory("Groceries", "expense", "🛒", "#FFDFBA"),
        DefaultCategory("Transport", "expense", "🚕", "#BAE1FF"),
        DefaultCategory("Fuel", "expense", "⛽", "#FFFFBA"),
        DefaultCategory("Shopping", "expense", "🛍️", "#FFC6FF"),
        DefaultCategory("Entertainment", "expense", "🎬", "#BDB2FF"),
        DefaultCategory("Bills & Utilities", "expense", "💡", "#A0C4FF"),
        DefaultCategory("Rent & Housing", "expense", "🏠", "#CAFFBF"),
        DefaultCategory("Subscriptions", "expense", "🔁", "#9BF6FF"),
        DefaultCategory("Health & Fitness", "expense", "💪", "#FDFFB6"),
        DefaultCategory("Personal Care", "expense", "🧴", "#FFD6A5"),
        DefaultCategory("Investments", "expense", "📈", "#B5EAD7"),
        DefaultCategory("UPI Transfer", "expense", "📲", "#C7CEEA"),
        DefaultCategory("Credit Card Payment", "expense", "💳", "#E2F0CB"),
        DefaultCategory("Other", "expense", "📦", "#D3D3D3"),
    )
}
