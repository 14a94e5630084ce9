/*
 * Describes one SQLite schema to the Room runtime, which drives it through a RoomOpenDelegate
 * subclass when a database is opened. createAllTables builds eleven tables with their indexes and
 * foreign keys, then records an identity hash in room_master_table; dropAllTables removes those
 * tables again. onOpen turns on foreign-key enforcement before starting the database's
 * invalidation tracker, and onPreMigrate clears Room's FTS sync triggers before migrations run.
 * onValidateSchema rebuilds the expected TableInfo for each table and compares it with what the
 * connection actually holds. The DDL strings and the expected TableInfo values describe the same
 * schema, so a change to one must be mirrored in the other or validation fails.
 */
package codes.tashif.paisa.data

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * The superclass receives schema version 14 and two hashes; the first hash is the same string
 * written into room_master_table by createAllTables, so the two must change together. The database
 * reference is used only in onOpen.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class AppDatabaseOpenDelegate(
  private val database: AppDatabase_Impl,
) : RoomOpenDelegate(14, "50e5cb38d2bf2cefb2ad3601b733664b", "51cbe18504181390492e4ff0f4cb2e6f") {
  /**
   * Runs every CREATE statement on the given connection in sequence. Because each uses IF NOT
   * EXISTS, a table or index already present is left as it is and not replaced, even if its shape
   * differs from these strings.
   */
  public override suspend fun createAllTables(connection: SQLiteConnection) {
    // Columns with a DEFAULT clause may be left out of an INSERT; for example, an insert that
    // omits orderIndex and syncStamp stores 0 in both. The nullable bankName, accountLast4,
    // creditLimit and syncId columns take NULL when omitted.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `openingBalance` REAL NOT NULL, `currentBalance` REAL NOT NULL, `icon` TEXT NOT NULL, `color` TEXT NOT NULL, `bankName` TEXT, `accountLast4` TEXT, `creditLimit` REAL, `orderIndex` INTEGER NOT NULL DEFAULT 0, `isDefault` INTEGER NOT NULL DEFAULT 0, `balanceAnchor` REAL NOT NULL DEFAULT 0, `balanceAnchorAt` TEXT NOT NULL DEFAULT '', `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0)")
    // SQLite treats NULLs as distinct in a unique index, so any number of accounts may have a NULL
    // syncId, but a second row with a syncId already in use fails the insert.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_accounts_syncId` ON `accounts` (`syncId`)")
    // Unlike accounts, isDefault and orderIndex here carry no DEFAULT, so every insert must supply
    // them; the expected column entries in onValidateSchema use a null default to match.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `icon` TEXT NOT NULL, `color` TEXT NOT NULL, `isDefault` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL, `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_categories_syncId` ON `categories` (`syncId`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `amount` REAL NOT NULL, `type` TEXT NOT NULL, `categoryId` INTEGER NOT NULL, `accountId` INTEGER NOT NULL, `note` TEXT NOT NULL, `transactionDate` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `attachmentPath` TEXT, `tags` TEXT NOT NULL, `merchantName` TEXT, `bankName` TEXT, `smsBody` TEXT, `smsSender` TEXT, `accountNumber` TEXT, `balanceAfter` REAL, `transactionHash` TEXT, `source` TEXT NOT NULL, `currency` TEXT NOT NULL, `reference` TEXT, `isDeleted` INTEGER NOT NULL, `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`accountId`) REFERENCES `accounts`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
    // Non-unique index on the date column, so many transactions may share a date.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transactions_transactionDate` ON `transactions` (`transactionDate`)")
    // Separate non-unique indexes on the two foreign-key columns; these also keep the RESTRICT
    // checks on parent deletes from scanning the whole table.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transactions_categoryId` ON `transactions` (`categoryId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transactions_accountId` ON `transactions` (`accountId`)")
    // Unique over transactionHash: inserting a second row with a hash already stored fails with a
    // constraint error, while rows whose hash is NULL never collide with each other.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_transactions_transactionHash` ON `transactions` (`transactionHash`)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_transactions_syncId` ON `transactions` (`syncId`)")
    // categoryId here is nullable and has no foreign key, so a budget row can point at no
    // category, and deleting a category does not touch budgets.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `budgets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `categoryId` INTEGER, `budgetAmount` REAL NOT NULL, `month` INTEGER NOT NULL, `year` INTEGER NOT NULL, `budgetType` TEXT NOT NULL, `startDate` INTEGER, `endDate` INTEGER, `budgetName` TEXT, `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_budgets_syncId` ON `budgets` (`syncId`)")
    // savings_goals stands alone, with no foreign keys; only its syncId is indexed.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `savings_goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `targetAmount` REAL NOT NULL, `currentAmount` REAL NOT NULL, `targetDate` TEXT NOT NULL, `status` TEXT NOT NULL, `icon` TEXT NOT NULL, `color` TEXT NOT NULL, `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_savings_goals_syncId` ON `savings_goals` (`syncId`)")
    // Unlike transactions, these foreign keys use ON DELETE CASCADE, so deleting a category or
    // account also deletes its recurring rows. If the same account is still used by any
    // transaction, the RESTRICT on transactions blocks the delete first.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `recurring_transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `amount` REAL NOT NULL, `type` TEXT NOT NULL, `categoryId` INTEGER NOT NULL, `accountId` INTEGER NOT NULL, `note` TEXT NOT NULL, `frequency` TEXT NOT NULL, `nextExecutionDate` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`accountId`) REFERENCES `accounts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // The next-execution date and both foreign-key columns get non-unique indexes; only syncId is
    // unique.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_transactions_nextExecutionDate` ON `recurring_transactions` (`nextExecutionDate`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_transactions_categoryId` ON `recurring_transactions` (`categoryId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_transactions_accountId` ON `recurring_transactions` (`accountId`)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_recurring_transactions_syncId` ON `recurring_transactions` (`syncId`)")
    // id is an INTEGER primary key declared without AUTOINCREMENT, so callers choose the key
    // themselves. Many flags have DEFAULT 1 or 0, and navTabs defaults to a comma-separated text
    // value; an insert that omits a column receives that default.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`id` INTEGER NOT NULL, `themeMode` TEXT NOT NULL, `currency` TEXT NOT NULL, `pinEnabled` INTEGER NOT NULL, `biometricEnabled` INTEGER NOT NULL, `notificationsEnabled` INTEGER NOT NULL, `colorPalette` TEXT NOT NULL, `lastSmsScanAt` INTEGER NOT NULL, `smsScanEnabled` INTEGER NOT NULL, `expressiveUi` INTEGER NOT NULL DEFAULT 1, `amoledDark` INTEGER NOT NULL DEFAULT 0, `highContrast` INTEGER NOT NULL DEFAULT 0, `hideBalancesByDefault` INTEGER NOT NULL DEFAULT 1, `onboardingCompleted` INTEGER NOT NULL DEFAULT 1, `floatingNavBar` INTEGER NOT NULL DEFAULT 0, `navBarLabels` INTEGER NOT NULL DEFAULT 1, `floatingNavLabels` INTEGER NOT NULL DEFAULT 0, `floatingNavFrosted` INTEGER NOT NULL DEFAULT 0, `navTabs` TEXT NOT NULL DEFAULT 'home,analytics,budgets,accounts,more', `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_settings_syncId` ON `settings` (`syncId`)")
    // This table has no syncId or syncStamp columns, unlike every other data table here.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `unrecognized_sms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sender` TEXT NOT NULL, `body` TEXT NOT NULL, `bodyHash` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `reviewed` INTEGER NOT NULL, `createdAt` TEXT NOT NULL)")
    // The uniqueness is over the triple, not each column: two rows from the same sender at the
    // same timestamp are allowed as long as their bodyHash values differ.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_unrecognized_sms_sender_timestamp_bodyHash` ON `unrecognized_sms` (`sender`, `timestamp`, `bodyHash`)")
    // The primary key is the merchantName text itself, so there is at most one mapping row per
    // merchant name, and a second insert with the same name fails unless it uses a conflict
    // strategy.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `merchant_mappings` (`merchantName` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `categoryType` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`merchantName`))")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_merchant_mappings_syncId` ON `merchant_mappings` (`syncId`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `debt_people` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_debt_people_syncId` ON `debt_people` (`syncId`)")
    // Deleting a debt_people row cascades to all of its debt_entries rows through personId.
    // transactionSyncId is plain nullable text with no foreign key, so it is not checked against
    // transactions.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `debt_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `personId` INTEGER NOT NULL, `amount` REAL NOT NULL, `note` TEXT NOT NULL, `entryDate` TEXT NOT NULL, `transactionSyncId` TEXT, `createdAt` TEXT NOT NULL, `syncId` TEXT, `syncStamp` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`personId`) REFERENCES `debt_people`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_debt_entries_personId` ON `debt_entries` (`personId`)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_debt_entries_syncId` ON `debt_entries` (`syncId`)")
    // Room's bookkeeping table holds the schema identity hash, which is later compared against the
    // hash this delegate was built with.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    // INSERT OR REPLACE at the fixed key keeps exactly one row, so running createAllTables again
    // overwrites the hash instead of adding a second row.
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50e5cb38d2bf2cefb2ad3601b733664b')")
  }

  /**
   * Drops each table in turn; IF EXISTS makes the call a no-op for any table that is already gone.
   * Indexes go with their tables, and room_master_table is left in place.
   */
  public override suspend fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `accounts`")
    connection.execSQL("DROP TABLE IF EXISTS `categories`")
    connection.execSQL("DROP TABLE IF EXISTS `transactions`")
    connection.execSQL("DROP TABLE IF EXISTS `budgets`")
    connection.execSQL("DROP TABLE IF EXISTS `savings_goals`")
    connection.execSQL("DROP TABLE IF EXISTS `recurring_transactions`")
    connection.execSQL("DROP TABLE IF EXISTS `settings`")
    connection.execSQL("DROP TABLE IF EXISTS `unrecognized_sms`")
    connection.execSQL("DROP TABLE IF EXISTS `merchant_mappings`")
    connection.execSQL("DROP TABLE IF EXISTS `debt_people`")
    connection.execSQL("DROP TABLE IF EXISTS `debt_entries`")
  }

  /**
   * Nothing extra runs after the tables are created on a fresh database.
   */
  public override suspend fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Runs each time a connection is opened, after creation or migration.
   */
  public override suspend fun onOpen(connection: SQLiteConnection) {
    connection.execSQL("PRAGMA foreign_keys = ON")
    database.initInvalidationTracker(connection)
  }

  /**
   * Drops the triggers Room uses to keep FTS tables in sync, so migration steps can change tables
   * without those triggers firing; none of the tables declared here is an FTS table.
   */
  public override suspend fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  /**
   * No work is done after migrations finish; validation happens separately in onValidateSchema.
   */
  public override suspend fun onPostMigrate(connection: SQLiteConnection) {
  }

  /**
   * Checks tables one at a time in the same order as createAllTables and returns on the first
   * mismatch, so later tables are not examined once an earlier one fails. Each check builds the
   * expected columns, foreign keys and indices, reads the live table, and compares the two.
   */
  public override suspend fun onValidateSchema(connection: SQLiteConnection):
      RoomOpenDelegate.ValidationResult {
    // Keyed by column name, so the map's order plays no part in the comparison; only the set of
    // entries counts.
    val _columnsAccounts: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // Arguments are name, declared type, not-null flag, primary-key position and default value as
    // SQL text; position 1 marks the first key column, and 0 means the column is outside the key.
    _columnsAccounts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsAccounts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
    _columnsAccounts.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
    _columnsAccounts.put("openingBalance", TableInfo.Column("openingBalance", "REAL", true, 0, null,
        1))
    _columnsAccounts.put("currentBalance", TableInfo.Column("currentBalance", "REAL", true, 0, null,
        1))
    _columnsAccounts.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null, 1))
    _columnsAccounts.put("color", TableInfo.Column("color", "TEXT", true, 0, null, 1))
    _columnsAccounts.put("bankName", TableInfo.Column("bankName", "TEXT", false, 0, null, 1))
    _columnsAccounts.put("accountLast4", TableInfo.Column("accountLast4", "TEXT", false, 0, null, 1))
    _columnsAccounts.put("creditLimit", TableInfo.Column("creditLimit", "REAL", false, 0, null, 1))
    // The default is stored as the SQL text "0", matching DEFAULT 0 in the CREATE statement; a
    // live column with no default or a different literal makes the tables unequal.
    _columnsAccounts.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, "0", 1))
    _columnsAccounts.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, "0", 1))
    _columnsAccounts.put("balanceAnchor", TableInfo.Column("balanceAnchor", "REAL", true, 0, "0", 1))
    // The expected default is the two-character SQL literal including its quotes, exactly as it
    // appears in the DDL, not an unquoted Kotlin string.
    _columnsAccounts.put("balanceAnchorAt", TableInfo.Column("balanceAnchorAt", "TEXT", true, 0,
        "''", 1))
    _columnsAccounts.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsAccounts.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    // An empty set here means the live accounts table must have no foreign keys at all for
    // validation to pass.
    val _foreignKeysAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
    // Arguments are index name, unique flag, column list and sort order per column; the name must
    // match the one used in createAllTables.
    _indicesAccounts.add(TableInfo.Index("index_accounts_syncId", true, listOf("syncId"),
        listOf("ASC")))
    // TableInfo bundles the expected name, columns, foreign keys and indices into one value for
    // the equality check.
    val _infoAccounts: TableInfo = TableInfo("accounts", _columnsAccounts, _foreignKeysAccounts,
        _indicesAccounts)
    // Reads the live table's columns, foreign keys and indices from the connection, so the
    // expected and found shapes can be compared.
    val _existingAccounts: TableInfo = read(connection, "accounts")
    // Equality covers columns, foreign keys and indices together; for example, a live accounts
    // table where syncStamp lacks DEFAULT 0 fails here even if every other column matches.
    if (!_infoAccounts.equals(_existingAccounts)) {
      // The failure message joins the table and entity name with the printed expected and found
      // TableInfo, so a mismatch shows both shapes side by side.
      return RoomOpenDelegate.ValidationResult(false, """
          |accounts(codes.tashif.paisa.data.Account).
          | Expected:
          |""".trimMargin() + _infoAccounts + """
          |
          | Found:
          |""".trimMargin() + _existingAccounts)
    }
    val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsCategories.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
    _columnsCategories.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
    _columnsCategories.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null, 1))
    _columnsCategories.put("color", TableInfo.Column("color", "TEXT", true, 0, null, 1))
    // No default is expected here, matching the categories DDL, where isDefault has no DEFAULT
    // clause.
    _columnsCategories.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, null, 1))
    _columnsCategories.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, 1))
    _columnsCategories.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    // syncStamp is the one column in categories that expects default "0".
    _columnsCategories.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesCategories.add(TableInfo.Index("index_categories_syncId", true, listOf("syncId"),
        listOf("ASC")))
    val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories,
        _foreignKeysCategories, _indicesCategories)
    val _existingCategories: TableInfo = read(connection, "categories")
    if (!_infoCategories.equals(_existingCategories)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |categories(codes.tashif.paisa.data.Category).
          | Expected:
          |""".trimMargin() + _infoCategories + """
          |
          | Found:
          |""".trimMargin() + _existingCategories)
    }
    // transactions is checked with the widest column map; every nullable column in its DDL is
    // given a false not-null flag here.
    val _columnsTransactions: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsTransactions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsTransactions.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, 1))
    _columnsTransactions.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
    _columnsTransactions.put("categoryId", TableInfo.Column("categoryId", "INTEGER", true, 0, null,
        1))
    _columnsTransactions.put("accountId", TableInfo.Column("accountId", "INTEGER", true, 0, null, 1))
    _columnsTransactions.put("note", TableInfo.Column("note", "TEXT", true, 0, null, 1))
    _columnsTransactions.put("transactionDate", TableInfo.Column("transactionDate", "TEXT", true, 0,
        null, 1))
    _columnsTransactions.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, 1))
    _columnsTransactions.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, 1))
    _columnsTransactions.put("attachmentPath", TableInfo.Column("attachmentPath", "TEXT", false, 0,
        null, 1))
    _columnsTransactions.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, 1))
    _columnsTransactions.put("merchantName", TableInfo.Column("merchantName", "TEXT", false, 0, null,
        1))
    _columnsTransactions.put("bankName", TableInfo.Column("bankName", "TEXT", false, 0, null, 1))
    _columnsTransactions.put("smsBody", TableInfo.Column("smsBody", "TEXT", false, 0, null, 1))
    _columnsTransactions.put("smsSender", TableInfo.Column("smsSender", "TEXT", false, 0, null, 1))
    _columnsTransactions.put("accountNumber", TableInfo.Column("accountNumber", "TEXT", false, 0,
        null, 1))
    _columnsTransactions.put("balanceAfter", TableInfo.Column("balanceAfter", "REAL", false, 0, null,
        1))
    _columnsTransactions.put("transactionHash", TableInfo.Column("transactionHash", "TEXT", false, 0,
        null, 1))
    _columnsTransactions.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
    _columnsTransactions.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, 1))
    _columnsTransactions.put("reference", TableInfo.Column("reference", "TEXT", false, 0, null, 1))
    _columnsTransactions.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null, 1))
    _columnsTransactions.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsTransactions.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    val _foreignKeysTransactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    // ForeignKey takes the referenced table, then the ON DELETE action, then the ON UPDATE action,
    // then the local and referenced column lists; RESTRICT here must match the DDL.
    _foreignKeysTransactions.add(TableInfo.ForeignKey("categories", "RESTRICT", "NO ACTION",
        listOf("categoryId"), listOf("id")))
    _foreignKeysTransactions.add(TableInfo.ForeignKey("accounts", "RESTRICT", "NO ACTION",
        listOf("accountId"), listOf("id")))
    // The set holds all five indexes from createAllTables, each with its own unique flag; an index
    // missing from the live table or carrying a different unique flag fails the check.
    val _indicesTransactions: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesTransactions.add(TableInfo.Index("index_transactions_transactionDate", false,
        listOf("transactionDate"), listOf("ASC")))
    _indicesTransactions.add(TableInfo.Index("index_transactions_categoryId", false,
        listOf("categoryId"), listOf("ASC")))
    _indicesTransactions.add(TableInfo.Index("index_transactions_accountId", false,
        listOf("accountId"), listOf("ASC")))
    // The unique flag is true, matching CREATE UNIQUE INDEX on transactionHash.
    _indicesTransactions.add(TableInfo.Index("index_transactions_transactionHash", true,
        listOf("transactionHash"), listOf("ASC")))
    _indicesTransactions.add(TableInfo.Index("index_transactions_syncId", true, listOf("syncId"),
        listOf("ASC")))
    val _infoTransactions: TableInfo = TableInfo("transactions", _columnsTransactions,
        _foreignKeysTransactions, _indicesTransactions)
    val _existingTransactions: TableInfo = read(connection, "transactions")
    if (!_infoTransactions.equals(_existingTransactions)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |transactions(codes.tashif.paisa.data.Transaction).
          | Expected:
          |""".trimMargin() + _infoTransactions + """
          |
          | Found:
          |""".trimMargin() + _existingTransactions)
    }
    val _columnsBudgets: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsBudgets.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    // categoryId is expected nullable (not-null flag false), and the empty foreign-key set below
    // matches the DDL, which gives budgets no foreign key.
    _columnsBudgets.put("categoryId", TableInfo.Column("categoryId", "INTEGER", false, 0, null, 1))
    _columnsBudgets.put("budgetAmount", TableInfo.Column("budgetAmount", "REAL", true, 0, null, 1))
    _columnsBudgets.put("month", TableInfo.Column("month", "INTEGER", true, 0, null, 1))
    _columnsBudgets.put("year", TableInfo.Column("year", "INTEGER", true, 0, null, 1))
    _columnsBudgets.put("budgetType", TableInfo.Column("budgetType", "TEXT", true, 0, null, 1))
    _columnsBudgets.put("startDate", TableInfo.Column("startDate", "INTEGER", false, 0, null, 1))
    _columnsBudgets.put("endDate", TableInfo.Column("endDate", "INTEGER", false, 0, null, 1))
    _columnsBudgets.put("budgetName", TableInfo.Column("budgetName", "TEXT", false, 0, null, 1))
    _columnsBudgets.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsBudgets.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    val _foreignKeysBudgets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesBudgets: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesBudgets.add(TableInfo.Index("index_budgets_syncId", true, listOf("syncId"),
        listOf("ASC")))
    val _infoBudgets: TableInfo = TableInfo("budgets", _columnsBudgets, _foreignKeysBudgets,
        _indicesBudgets)
    val _existingBudgets: TableInfo = read(connection, "budgets")
    if (!_infoBudgets.equals(_existingBudgets)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |budgets(codes.tashif.paisa.data.Budget).
          | Expected:
          |""".trimMargin() + _infoBudgets + """
          |
          | Found:
          |""".trimMargin() + _existingBudgets)
    }
    // savings_goals has no foreign keys and one unique index, the same layout as accounts.
    val _columnsSavingsGoals: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsSavingsGoals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsSavingsGoals.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
    _columnsSavingsGoals.put("targetAmount", TableInfo.Column("targetAmount", "REAL", true, 0, null,
        1))
    _columnsSavingsGoals.put("currentAmount", TableInfo.Column("currentAmount", "REAL", true, 0,
        null, 1))
    _columnsSavingsGoals.put("targetDate", TableInfo.Column("targetDate", "TEXT", true, 0, null, 1))
    _columnsSavingsGoals.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
    _columnsSavingsGoals.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null, 1))
    _columnsSavingsGoals.put("color", TableInfo.Column("color", "TEXT", true, 0, null, 1))
    _columnsSavingsGoals.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsSavingsGoals.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    val _foreignKeysSavingsGoals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesSavingsGoals: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesSavingsGoals.add(TableInfo.Index("index_savings_goals_syncId", true, listOf("syncId"),
        listOf("ASC")))
    val _infoSavingsGoals: TableInfo = TableInfo("savings_goals", _columnsSavingsGoals,
        _foreignKeysSavingsGoals, _indicesSavingsGoals)
    val _existingSavingsGoals: TableInfo = read(connection, "savings_goals")
    if (!_infoSavingsGoals.equals(_existingSavingsGoals)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |savings_goals(codes.tashif.paisa.data.SavingsGoal).
          | Expected:
          |""".trimMargin() + _infoSavingsGoals + """
          |
          | Found:
          |""".trimMargin() + _existingSavingsGoals)
    }
    val _columnsRecurring: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsRecurring.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsRecurring.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, 1))
    _columnsRecurring.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
    _columnsRecurring.put("categoryId", TableInfo.Column("categoryId", "INTEGER", true, 0, null, 1))
    _columnsRecurring.put("accountId", TableInfo.Column("accountId", "INTEGER", true, 0, null, 1))
    _columnsRecurring.put("note", TableInfo.Column("note", "TEXT", true, 0, null, 1))
    _columnsRecurring.put("frequency", TableInfo.Column("frequency", "TEXT", true, 0, null, 1))
    _columnsRecurring.put("nextExecutionDate", TableInfo.Column("nextExecutionDate", "TEXT", true, 0,
        null, 1))
    _columnsRecurring.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, 1))
    _columnsRecurring.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsRecurring.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    val _foreignKeysRecurring: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    // CASCADE as the delete action distinguishes these keys from the RESTRICT keys expected on
    // transactions; a live table with RESTRICT here would fail validation.
    _foreignKeysRecurring.add(TableInfo.ForeignKey("categories", "CASCADE", "NO ACTION",
        listOf("categoryId"), listOf("id")))
    _foreignKeysRecurring.add(TableInfo.ForeignKey("accounts", "CASCADE", "NO ACTION",
        listOf("accountId"), listOf("id")))
    val _indicesRecurring: MutableSet<TableInfo.Index> = mutableSetOf()
    // Four indexes are expected for recurring_transactions, and only the syncId one is unique.
    _indicesRecurring.add(TableInfo.Index("index_recurring_transactions_nextExecutionDate", false,
        listOf("nextExecutionDate"), listOf("ASC")))
    _indicesRecurring.add(TableInfo.Index("index_recurring_transactions_categoryId", false,
        listOf("categoryId"), listOf("ASC")))
    _indicesRecurring.add(TableInfo.Index("index_recurring_transactions_accountId", false,
        listOf("accountId"), listOf("ASC")))
    _indicesRecurring.add(TableInfo.Index("index_recurring_transactions_syncId", true,
        listOf("syncId"), listOf("ASC")))
    val _infoRecurring: TableInfo = TableInfo("recurring_transactions", _columnsRecurring,
        _foreignKeysRecurring, _indicesRecurring)
    val _existingRecurring: TableInfo = read(connection, "recurring_transactions")
    if (!_infoRecurring.equals(_existingRecurring)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |recurring_transactions(codes.tashif.paisa.data.RecurringTransaction).
          | Expected:
          |""".trimMargin() + _infoRecurring + """
          |
          | Found:
          |""".trimMargin() + _existingRecurring)
    }
    val _columnsSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // Primary-key position 1 on an INTEGER column matches PRIMARY KEY(`id`) in the DDL even though
    // that key is declared at the end of the column list.
    _columnsSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsSettings.put("themeMode", TableInfo.Column("themeMode", "TEXT", true, 0, null, 1))
    _columnsSettings.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, 1))
    _columnsSettings.put("pinEnabled", TableInfo.Column("pinEnabled", "INTEGER", true, 0, null, 1))
    _columnsSettings.put("biometricEnabled", TableInfo.Column("biometricEnabled", "INTEGER", true, 0,
        null, 1))
    _columnsSettings.put("notificationsEnabled", TableInfo.Column("notificationsEnabled", "INTEGER",
        true, 0, null, 1))
    _columnsSettings.put("colorPalette", TableInfo.Column("colorPalette", "TEXT", true, 0, null, 1))
    _columnsSettings.put("lastSmsScanAt", TableInfo.Column("lastSmsScanAt", "INTEGER", true, 0, null,
        1))
    _columnsSettings.put("smsScanEnabled", TableInfo.Column("smsScanEnabled", "INTEGER", true, 0,
        null, 1))
    // Several settings columns expect default "1" rather than "0"; each must match its DEFAULT
    // clause in the CREATE statement one by one.
    _columnsSettings.put("expressiveUi", TableInfo.Column("expressiveUi", "INTEGER", true, 0, "1",
        1))
    _columnsSettings.put("amoledDark", TableInfo.Column("amoledDark", "INTEGER", true, 0, "0", 1))
    _columnsSettings.put("highContrast", TableInfo.Column("highContrast", "INTEGER", true, 0, "0", 1))
    _columnsSettings.put("hideBalancesByDefault", TableInfo.Column("hideBalancesByDefault", "INTEGER",
        true, 0, "1", 1))
    _columnsSettings.put("onboardingCompleted", TableInfo.Column("onboardingCompleted", "INTEGER",
        true, 0, "1", 1))
    _columnsSettings.put("floatingNavBar", TableInfo.Column("floatingNavBar", "INTEGER", true, 0,
        "0", 1))
    _columnsSettings.put("navBarLabels", TableInfo.Column("navBarLabels", "INTEGER", true, 0, "1", 1))
    _columnsSettings.put("floatingNavLabels", TableInfo.Column("floatingNavLabels", "INTEGER", true,
        0, "0", 1))
    _columnsSettings.put("floatingNavFrosted", TableInfo.Column("floatingNavFrosted", "INTEGER", true,
        0, "0", 1))
    // The expected default includes the surrounding single quotes, just as the DDL writes it;
    // changing the tab list means editing both places.
    _columnsSettings.put("navTabs", TableInfo.Column("navTabs", "TEXT", true, 0,
        "'home,analytics,budgets,accounts,more'", 1))
    _columnsSettings.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsSettings.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    val _foreignKeysSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesSettings: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesSettings.add(TableInfo.Index("index_settings_syncId", true, listOf("syncId"),
        listOf("ASC")))
    val _infoSettings: TableInfo = TableInfo("settings", _columnsSettings, _foreignKeysSettings,
        _indicesSettings)
    val _existingSettings: TableInfo = read(connection, "settings")
    if (!_infoSettings.equals(_existingSettings)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |settings(codes.tashif.paisa.data.Settings).
          | Expected:
          |""".trimMargin() + _infoSettings + """
          |
          | Found:
          |""".trimMargin() + _existingSettings)
    }
    // No syncId or syncStamp entries are expected here, matching the DDL for unrecognized_sms.
    val _columnsUnrecognizedSms: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsUnrecognizedSms.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsUnrecognizedSms.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, 1))
    _columnsUnrecognizedSms.put("body", TableInfo.Column("body", "TEXT", true, 0, null, 1))
    _columnsUnrecognizedSms.put("bodyHash", TableInfo.Column("bodyHash", "TEXT", true, 0, null, 1))
    _columnsUnrecognizedSms.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
        1))
    _columnsUnrecognizedSms.put("reviewed", TableInfo.Column("reviewed", "INTEGER", true, 0, null, 1))
    _columnsUnrecognizedSms.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, 1))
    val _foreignKeysUnrecognizedSms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesUnrecognizedSms: MutableSet<TableInfo.Index> = mutableSetOf()
    // A composite index is compared with its columns in this order, with one sort direction per
    // column; the same three columns listed in another order would not match the index built in
    // createAllTables.
    _indicesUnrecognizedSms.add(TableInfo.Index("index_unrecognized_sms_sender_timestamp_bodyHash",
        true, listOf("sender", "timestamp", "bodyHash"), listOf("ASC", "ASC", "ASC")))
    val _infoUnrecognizedSms: TableInfo = TableInfo("unrecognized_sms", _columnsUnrecognizedSms,
        _foreignKeysUnrecognizedSms, _indicesUnrecognizedSms)
    val _existingUnrecognizedSms: TableInfo = read(connection, "unrecognized_sms")
    if (!_infoUnrecognizedSms.equals(_existingUnrecognizedSms)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |unrecognized_sms(codes.tashif.paisa.data.UnrecognizedSms).
          | Expected:
          |""".trimMargin() + _infoUnrecognizedSms + """
          |
          | Found:
          |""".trimMargin() + _existingUnrecognizedSms)
    }
    val _columnsMerchantMappings: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // merchantName carries primary-key position 1, so the text column itself is the key; no id
    // column is expected for this table.
    _columnsMerchantMappings.put("merchantName", TableInfo.Column("merchantName", "TEXT", true, 1,
        null, 1))
    _columnsMerchantMappings.put("categoryName", TableInfo.Column("categoryName", "TEXT", true, 0,
        null, 1))
    _columnsMerchantMappings.put("categoryType", TableInfo.Column("categoryType", "TEXT", true, 0,
        null, 1))
    _columnsMerchantMappings.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, 1))
    _columnsMerchantMappings.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, 1))
    _columnsMerchantMappings.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsMerchantMappings.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0",
        1))
    val _foreignKeysMerchantMappings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesMerchantMappings: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesMerchantMappings.add(TableInfo.Index("index_merchant_mappings_syncId", true,
        listOf("syncId"), listOf("ASC")))
    val _infoMerchantMappings: TableInfo = TableInfo("merchant_mappings", _columnsMerchantMappings,
        _foreignKeysMerchantMappings, _indicesMerchantMappings)
    val _existingMerchantMappings: TableInfo = read(connection, "merchant_mappings")
    if (!_infoMerchantMappings.equals(_existingMerchantMappings)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |merchant_mappings(codes.tashif.paisa.data.MerchantMapping).
          | Expected:
          |""".trimMargin() + _infoMerchantMappings + """
          |
          | Found:
          |""".trimMargin() + _existingMerchantMappings)
    }
    // debt_people has no foreign keys of its own; it is the parent that debt_entries refers to.
    val _columnsDebtPeople: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsDebtPeople.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsDebtPeople.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
    _columnsDebtPeople.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, 1))
    _columnsDebtPeople.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsDebtPeople.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    val _foreignKeysDebtPeople: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesDebtPeople: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesDebtPeople.add(TableInfo.Index("index_debt_people_syncId", true, listOf("syncId"),
        listOf("ASC")))
    val _infoDebtPeople: TableInfo = TableInfo("debt_people", _columnsDebtPeople,
        _foreignKeysDebtPeople, _indicesDebtPeople)
    val _existingDebtPeople: TableInfo = read(connection, "debt_people")
    if (!_infoDebtPeople.equals(_existingDebtPeople)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |debt_people(codes.tashif.paisa.data.DebtPerson).
          | Expected:
          |""".trimMargin() + _infoDebtPeople + """
          |
          | Found:
          |""".trimMargin() + _existingDebtPeople)
    }
    val _columnsDebtEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsDebtEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsDebtEntries.put("personId", TableInfo.Column("personId", "INTEGER", true, 0, null, 1))
    _columnsDebtEntries.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, 1))
    _columnsDebtEntries.put("note", TableInfo.Column("note", "TEXT", true, 0, null, 1))
    _columnsDebtEntries.put("entryDate", TableInfo.Column("entryDate", "TEXT", true, 0, null, 1))
    // transactionSyncId is expected nullable and, as the empty link to transactions in the key set
    // below shows, is not a foreign key.
    _columnsDebtEntries.put("transactionSyncId", TableInfo.Column("transactionSyncId", "TEXT", false,
        0, null, 1))
    _columnsDebtEntries.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, 1))
    _columnsDebtEntries.put("syncId", TableInfo.Column("syncId", "TEXT", false, 0, null, 1))
    _columnsDebtEntries.put("syncStamp", TableInfo.Column("syncStamp", "INTEGER", true, 0, "0", 1))
    val _foreignKeysDebtEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    // A single cascading key from personId to debt_people, matching the DDL; no other foreign key
    // may exist on the live table.
    _foreignKeysDebtEntries.add(TableInfo.ForeignKey("debt_people", "CASCADE", "NO ACTION",
        listOf("personId"), listOf("id")))
    val _indicesDebtEntries: MutableSet<TableInfo.Index> = mutableSetOf()
    // The non-unique personId index and the unique syncId index are both required.
    _indicesDebtEntries.add(TableInfo.Index("index_debt_entries_personId", false, listOf("personId"),
        listOf("ASC")))
    _indicesDebtEntries.add(TableInfo.Index("index_debt_entries_syncId", true, listOf("syncId"),
        listOf("ASC")))
    val _infoDebtEntries: TableInfo = TableInfo("debt_entries", _columnsDebtEntries,
        _foreignKeysDebtEntries, _indicesDebtEntries)
    val _existingDebtEntries: TableInfo = read(connection, "debt_entries")
    if (!_infoDebtEntries.equals(_existingDebtEntries)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |debt_entries(codes.tashif.paisa.data.DebtEntry).
          | Expected:
          |""".trimMargin() + _infoDebtEntries + """
          |
          | Found:
          |""".trimMargin() + _existingDebtEntries)
    }
    // Reached only when all eleven tables matched; a null message goes with a passing result.
    return RoomOpenDelegate.ValidationResult(true, null)
  }
}
