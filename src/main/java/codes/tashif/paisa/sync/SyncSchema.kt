package codes.tashif.paisa.sync

import codes.tashif.paisa.data.sql.Sql
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.platform.randomHexId

/**
 * All sync plumbing lives in SQL so it applies identically no matter which thread or
 * coroutine writes: local edits flow through triggers, which record into an outbox
 * automatically and stay silent while the `applying` flag is set.
 * This object is the single source of truth for what is synced and how.
 *
 * Ordering: a hybrid logical clock kept in [STATE]. Every local change ticks it (newest of
 * now-wallclock and clock+1) and stamps the row; applying a peer op runs [observeClock]
 * with the peer stamp, so the next local change sorts after it.
 */
internal object SyncSchema {

    const val STATE = "sync_state"
    const val OUTBOX = "sync_outbox"
    const val TOMBSTONES = "sync_tombstones"

    /**
     * If the state row is missing the subquery is NULL, NULL = 0 is not true, and the triggers
     * stay silent just as while applying.
     */
    private const val APPLYING_OFF = "(SELECT applying FROM $STATE WHERE id = 1) = 0"
    private const val CLOCK = "(SELECT clock FROM $STATE WHERE id = 1)"
    /**
     * julianday('now') minus 2440587.5, the Julian day of 1970-01-01 00:00 UTC, times 86400000
     * gives Unix milliseconds. For example, half a day after the epoch is 0.5 × 86400000 =
     * 43200000.
     */
    private const val NOW_MS = "CAST((julianday('now') - 2440587.5) * 86400000.0 AS INTEGER)"
    /**
     * 16 random bytes give 32 lowercase hex characters.
     */
    private const val RANDOM_ID = "lower(hex(randomblob(16)))"
    /**
     * The clock never moves backwards. With clock 1000 and now 900 the tick gives 1001; with clock
     * 1000 and now 5000 it gives 5000.
     */
    private const val TICK = "UPDATE $STATE SET clock = max(clock + 1, $NOW_MS) WHERE id = 1"

    /**
     * A transaction dated exactly at the anchor date is excluded, since the anchor already
     * includes it. Every type other than 'income' subtracts. COALESCE leaves an account with no
     * later transactions at exactly its anchor.
     */
    const val RECOMPUTE_BALANCES = """
        UPDATE accounts SET currentBalance = balanceAnchor + COALESCE((
            SELECT SUM(CASE WHEN t.type = 'income' THEN t.amount ELSE -t.amount END)
            FROM transactions t
            WHERE t.accountId = accounts.id AND t.isDeleted = 0
              AND t.transactionDate > accounts.balanceAnchorAt
        ), 0)
    """

    /** A synced table and how its rows are identified. */
    class Table(
        val name: String,
        /** the primary key column; an `id` key is local to the device and is not synced */
        val pk: String = "id",
        /** columns holding a foreign key, mapped to the table they reference */
        val fks: Map<String, String> = emptyMap(),
        /** derived columns excluded from sync */
        val derived: Set<String> = emptySet(),
        /** builds, from a column prefix, an SQL expression giving a row's stable
         *  cross-device id (SMS hash, merchant name, seeded accounts) or NULL.
         *  null means a random one is generated. */
        val natural: ((String) -> String)? = null,
        /** when set, only these columns are synced */
        val only: Set<String>? = null,
    ) {
        // an `id` primary key is a per-device rowid and stays out of the synced columns
        val localPk: Boolean get() = pk == "id"
    }

    /** Every synced table, with how its rows are identified across devices. */
    val TABLES = listOf(
        // only `currency` of the settings row is synced
        Table("settings", natural = { "'settings'" }, only = setOf("currency")),
        Table("categories", natural = { a -> "'cat:' || ${a}type || ':' || lower(${a}name)" }),
        // currentBalance is derived; the seed accounts and bank name + last 4 digits give
        // an account a stable identity
        Table("accounts", derived = setOf("currentBalance"), natural = { a ->
            "CASE WHEN ${a}id = 1 THEN 'acct:seed:cash' " +
                "WHEN ${a}id = 2 THEN 'acct:seed:bank' " +
                "WHEN ${a}bankName IS NOT NULL AND ${a}accountLast4 IS NOT NULL " +
                "THEN 'acct:' || lower(${a}bankName) || ':' || ${a}accountLast4 END"
        }),
        Table(
            "transactions",
            fks = mapOf("categoryId" to "categories", "accountId" to "accounts"),
            // the SMS hash is the transaction's identity; without it a random id is used
            natural = { a -> "CASE WHEN ${a}transactionHash IS NOT NULL THEN 'sms:' || ${a}transactionHash END" },
        ),
        Table("budgets", fks = mapOf("categoryId" to "categories")),
        Table("savings_goals"),
        Table(
            "recurring_transactions",
            fks = mapOf("categoryId" to "categories", "accountId" to "accounts"),
        ),
        Table("merchant_mappings", pk = "merchantName", natural = { a -> "'mm:' || lower(${a}merchantName)" }),
        Table("debt_people", natural = { a -> "'person:' || lower(${a}name)" }),
        Table("debt_entries", fks = mapOf("personId" to "debt_people")),
    )

    val TABLE_NAMES = TABLES.map { it.name }.toTypedArray()

    /** locally-owned tables: never synced */
    val LOCAL_ONLY_TABLES = setOf(STATE, OUTBOX)

    /**
     * These are written only by the triggers and backfill, and a change to them alone never counts
     * as a synced change.
     */
    val META_COLUMNS = setOf("syncId", "syncStamp")

    /** the synced tables that exist in this database */
    suspend fun existingTables(db: Sql): List<Table> {
        // Only tables created in this database count; synced tables not yet created are skipped.
        val actual = db.rows("SELECT name FROM sqlite_master WHERE type = 'table'")
            .mapTo(mutableSetOf()) { it.getString(0) }
        return TABLES.filter { it.name in actual }
    }

    /**
     * Returns null for a table that is not synced.
     */
    fun table(name: String): Table? = TABLES.firstOrNull { it.name == name }

    suspend fun install(db: Sql) {
        // the clock starts at 0; every tick lifts it to at least the wall clock in milliseconds
        db.exec("CREATE TABLE IF NOT EXISTS $STATE (id INTEGER PRIMARY KEY, applying INTEGER NOT NULL DEFAULT 0, clock INTEGER NOT NULL DEFAULT 0)")
        // OR IGNORE keeps an existing clock on reinstall, so stamps already issued are never
        // undercut.
        db.exec("INSERT OR IGNORE INTO $STATE (id, applying, clock) VALUES (1, 0, 0)")
        // reset the guard so an interrupted apply cannot keep later local edits out of the outbox
        db.exec("UPDATE $STATE SET applying = 0 WHERE id = 1")

        // Keyed by (tableName, syncId), so a row has at most one queued entry and one tombstone.
        // The triggers delete before they insert to replace them.
        for (t in listOf(OUTBOX, TOMBSTONES)) db.exec(
            "CREATE TABLE IF NOT EXISTS $t (" +
                "tableName TEXT NOT NULL, syncId TEXT NOT NULL, stamp INTEGER NOT NULL, " +
                "PRIMARY KEY (tableName, syncId))"
        )

        for (t in existingTables(db)) installTriggers(db, t)
    }

    /** true once [install] has run for this database */
    suspend fun isInstalled(db: Sql): Boolean = db.first(
        "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'sync_state'",
    ) != null

    /** the columns that actually travel for a table */
    suspend fun syncedColumns(db: Sql, table: Table): List<String> =
        columnsOf(db, table.name).filter { c ->
            c !in META_COLUMNS && c !in table.derived && (!table.localPk || c != table.pk) &&
                (table.only == null || c in table.only)
        }

    suspend fun columnsOf(db: Sql, table: String): List<String> =
        db.rows("PRAGMA table_info(`$table`)").map { it.getString(it.index("name")) }

    private suspend fun installTriggers(db: Sql, table: Table) {
        val t = table.name
        // Columns are read once, at install; a column added later counts as a change only after
        // install runs again.
        val cols = syncedColumns(db, table)
        // a genuine difference in any synced column, NULLs counted (IS not <>)
        val changed = if (cols.isEmpty()) "0" else
            cols.joinToString(" OR ") { "OLD.`$it` IS NOT NEW.`$it`" }

        // a stable cross-device identity when one exists, so a second device creating the
        // same row converges instead of duplicating
        val conditionId = table.natural?.invoke("NEW.")

        // the natural id when present and not yet taken in the table, otherwise a random
        // 32-hex-char id generated in SQL
        val newId = if (conditionId == null) RANDOM_ID else
            "CASE WHEN ($conditionId) IS NOT NULL AND NOT EXISTS (SELECT 1 FROM `$t` WHERE syncId = ($conditionId)) " +
                "THEN ($conditionId) ELSE $RANDOM_ID END"

        // CREATE TRIGGER below has no IF NOT EXISTS, so a reinstall must drop first. Recreating
        // also picks up the current column list.
        db.exec("DROP TRIGGER IF EXISTS sync_ins_$t")
        db.exec("DROP TRIGGER IF EXISTS sync_upd_$t")
        db.exec("DROP TRIGGER IF EXISTS sync_del_$t")

        // INSERT: assign the identity and stamp, clear any tombstone or queued entry left for
        // the same id, then queue the row.
        db.exec("""
            CREATE TRIGGER sync_ins_$t AFTER INSERT ON `$t` WHEN $APPLYING_OFF
            BEGIN
                $TICK;
                UPDATE `$t` SET syncId = COALESCE(NEW.syncId, $newId), syncStamp = $CLOCK
                    WHERE rowid = NEW.rowid;
                DELETE FROM $TOMBSTONES WHERE tableName = '$t'
                    AND syncId = (SELECT syncId FROM `$t` WHERE rowid = NEW.rowid);
                DELETE FROM $OUTBOX WHERE tableName = '$t'
                    AND syncId = (SELECT syncId FROM `$t` WHERE rowid = NEW.rowid);
                INSERT INTO $OUTBOX (tableName, syncId, stamp)
                    SELECT '$t', syncId, syncStamp FROM `$t` WHERE rowid = NEW.rowid;
            END
            """.trimIndent())

        // UPDATE: a change to a synced column stamps the row with the current clock and queues
        // it; a write that cleared the identity or lowered the stamp is repaired without
        // queuing anything.
        db.exec("""
            CREATE TRIGGER sync_upd_$t AFTER UPDATE ON `$t` WHEN $APPLYING_OFF AND (
                ($changed) OR NEW.syncId IS NULL OR NEW.syncStamp < OLD.syncStamp)
            BEGIN
                UPDATE $STATE SET clock = max(clock + 1, $NOW_MS) WHERE id = 1 AND ($changed);
                UPDATE `$t` SET
                    syncId = COALESCE(NEW.syncId, OLD.syncId, $RANDOM_ID),
                    syncStamp = CASE WHEN ($changed) THEN $CLOCK
                        ELSE max(NEW.syncStamp, OLD.syncStamp) END
                    WHERE rowid = NEW.rowid;
                DELETE FROM $OUTBOX WHERE tableName = '$t' AND ($changed)
                    AND syncId = (SELECT syncId FROM `$t` WHERE rowid = NEW.rowid);
                INSERT INTO $OUTBOX (tableName, syncId, stamp)
                    SELECT '$t', syncId, syncStamp FROM `$t`
                    WHERE rowid = NEW.rowid AND syncId IS NOT NULL AND ($changed);
            END
            """.trimIndent())

        // DELETE: give the delete a new clock value, record a tombstone and replace any
        // queued entry for the row.
        db.exec("""
            CREATE TRIGGER sync_del_$t AFTER DELETE ON `$t`
                WHEN $APPLYING_OFF AND OLD.syncId IS NOT NULL
            BEGIN
                $TICK;
                DELETE FROM $TOMBSTONES WHERE tableName = '$t' AND syncId = OLD.syncId;
                INSERT INTO $TOMBSTONES (tableName, syncId, stamp) VALUES ('$t', OLD.syncId, $CLOCK);
                DELETE FROM $OUTBOX WHERE tableName = '$t' AND syncId = OLD.syncId;
                INSERT INTO $OUTBOX (tableName, syncId, stamp) VALUES ('$t', OLD.syncId, $CLOCK);
            END
            """.trimIndent())
    }

    /** toggles the re-entrancy guard around a remote apply */
    suspend fun setApplying(db: Sql, applying: Boolean) {
        // Before install there is no state row and no trigger to silence, so this is a no-op.
        if (!isInstalled(db)) return // nothing installed yet, nothing to guard
        db.exec("UPDATE $STATE SET applying = ${if (applying) 1 else 0} WHERE id = 1")
    }

    /** folds a peer's stamp into the clock so the next local change sorts after it */
    suspend fun observeClock(db: Sql, stamp: Long) {
        // max keeps the clock from going back. With clock 100 and peer stamp 500 it becomes 500,
        // so the next tick gives at least 501.
        db.exec("UPDATE $STATE SET clock = max(clock, ?) WHERE id = 1", stamp)
    }

    /** assigns the next local stamp: newest of now-wallclock and clock+1, inside SQL */
    suspend fun tick(db: Sql): Long {
        db.exec(TICK)
        // If the state row is missing, TICK updates nothing and the wall clock is returned
        // instead.
        return db.long("SELECT clock FROM $STATE WHERE id = 1") ?: nowMillis()
    }

    /**
     * Recomputes every account's current balance as its anchor balance plus the net of its
     * non-deleted transactions dated after the anchor date.
     */
    suspend fun recomputeBalances(db: Sql) {
        db.exec(RECOMPUTE_BALANCES)
    }

    /**
     * Assigns a syncId and [stamp] to every row of a synced table still missing one: its
     * natural id when there is one and it is not taken yet in the table, otherwise a
     * random id.
     */
    suspend fun backfillIds(db: Sql, stamp: Long) {
        for (table in existingTables(db)) {
            // Ids already present are seeded so a natural id that is taken falls back to a random
            // one.
            val taken = db.rows("SELECT syncId FROM `${table.name}` WHERE syncId IS NOT NULL")
                .mapTo(mutableSetOf()) { it.getString(0) }
            // An empty prefix makes the expression refer to the table's own columns. A table
            // without a natural id selects NULL and always gets a random id.
            val natural = table.natural?.invoke("") ?: "NULL"
            // Rows are processed in rowid order, so among rows sharing a natural id the lowest
            // rowid gets it.
            for ((rowid, nat) in db.rows(
                "SELECT rowid, ($natural) FROM `${table.name}` WHERE syncId IS NULL ORDER BY rowid"
            ).map { it.getLong(0) to (if (it.isNull(1)) null else it.getString(1)) }) {
                val id = nat?.takeIf { it !in taken } ?: randomId()
                // Recorded so a later row in this pass with the same natural id gets a random one
                // instead.
                taken += id
                db.exec(
                    "UPDATE `${table.name}` SET syncId = ?, syncStamp = ? WHERE rowid = ?",
                    id, stamp, rowid,
                )
            }
        }
    }

    fun randomId(): String = randomHexId()

    /** derives each account's balance anchor from its balances and history, then recomputes
     *  every current balance from the anchors */
    suspend fun deriveAnchors(db: Sql) {
        data class Acc(val id: Long, val opening: Double, val current: Double)
        for (acc in db.rows("SELECT id, openingBalance, currentBalance FROM accounts").map {
            Acc(it.getLong(0), it.getDouble(1), it.getDouble(2))
        }) {
            // The opening balance is the anchor when it plus every transaction gives the
            // current balance; otherwise the latest recorded balanceAfter when it plus the
            // later transactions does; otherwise the current balance at the latest date.
            val (anchor, anchorAt) = when {
                close(acc.opening + sumAfter(db, acc.id, ""), acc.current) -> acc.opening to ""
                else -> {
                    // The newest dated balanceAfter among non-deleted transactions; deleted rows
                    // never anchor.
                    val latest = db.first(
                        "SELECT balanceAfter, transactionDate FROM transactions " +
                            "WHERE accountId = ? AND balanceAfter IS NOT NULL AND isDeleted = 0 " +
                            "ORDER BY transactionDate DESC LIMIT 1", acc.id,
                    )
                    if (latest != null && close(
                            latest.getDouble(0) + sumAfter(db, acc.id, latest.getString(1)), acc.current,
                        )
                    ) {
                        // Transactions on this same date are not added again, since sumAfter and
                        // the recompute use a strict >.
                        latest.getDouble(0) to latest.getString(1)
                    } else {
                        // no transaction dated after the anchor, so nothing is added on top
                        // of the current balance; no transactions at all gives an empty date
                        acc.current to (db.string(
                            "SELECT MAX(transactionDate) FROM transactions WHERE accountId = ?",
                            acc.id,
                        ) ?: "")
                    }
                }
            }
            // balanceAnchor and balanceAnchorAt are not derived, so this write queues the account
            // through the update trigger whenever the values change.
            db.exec(
                "UPDATE accounts SET balanceAnchor = ?, balanceAnchorAt = ? WHERE id = ?",
                anchor, anchorAt, acc.id,
            )
        }
        // currentBalance is derived and excluded from sync, so this recompute queues nothing by
        // itself.
        recomputeBalances(db)
    }

    /**
     * A NULL result from the query falls back to 0.0, the same value as an empty sum.
     */
    private suspend fun sumAfter(db: Sql, accountId: Long, after: String) = db.double(
        "SELECT COALESCE(SUM(CASE WHEN type = 'income' THEN amount ELSE -amount END), 0) " +
            "FROM transactions WHERE accountId = ? AND isDeleted = 0 AND transactionDate > ?",
        accountId, after,
    ) ?: 0.0

    /**
     * A tolerance of half a cent absorbs floating-point error from summing doubles; 100.004 and
     * 100.00 count as equal.
     */
    private fun close(a: Double, b: Double) = kotlin.math.abs(a - b) < 0.005
}
