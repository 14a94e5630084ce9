package codes.tashif.paisa.backup

import codes.tashif.paisa.data.mergeOthersIntoOther
import codes.tashif.paisa.data.sql.JsonOut
import codes.tashif.paisa.data.sql.Sql
import codes.tashif.paisa.data.sql.toScalar
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.sync.SyncEngine
import codes.tashif.paisa.sync.SyncSchema
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Serializes the whole user database to/from portable JSON.
 *
 * Tables are discovered from `sqlite_master` at runtime and a `SELECT *` is
 * exported per table.
 */
object BackupArchive {

    /**
     * parse accepts only formats 1 through this value.
     */
    const val FORMAT: Int = 1

    /** Driver bookkeeping tables that are never backed up. */
    private val INTERNAL_TABLES = setOf(
        "android_metadata",
        "sqlite_sequence",
        // Room's own bookkeeping.
        "room_master_table",
    )

    /**
     * Strict parsing makes non-standard JSON fail as damaged instead of being accepted.
     */
    private val json = Json { isLenient = false }

    /** Tables to back up, discovered live and sorted in restore order. */
    suspend fun userTables(db: Sql): List<String> =
        db.rows(
            "SELECT name FROM sqlite_master " +
                "WHERE type = 'table' AND name NOT LIKE 'sqlite_%'",
        )
            .map { it.getString(0) }
            // Device-local and Room tables are left out.
            .filter {
                it !in INTERNAL_TABLES && it !in SyncSchema.LOCAL_ONLY_TABLES &&
                    !it.startsWith("room_")
            }
            .sortedBy { TABLE_ORDER.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }

    suspend fun export(db: Sql, appVersion: String): ByteArray {
        val out = JsonOut()
        out.apply {
            beginObject()
            // Written as a Long because parse reads these numbers back with `as? Long`.
            name("format").value(FORMAT.toLong())
            name("dbVersion").value(db.userVersion())
            name("createdAt").value(nowMillis())
            name("appVersion").value(appVersion)
            name("tables").beginObject()
            for (table in userTables(db)) {
                name(table).beginArray()
                // The table name comes from sqlite_master, and the backquotes keep names that are
                // keywords valid.
                for (row in db.rows("SELECT * FROM `$table`")) {
                    beginObject()
                    row.columns.forEachIndexed { i, col -> name(col).sqlValue(row[i]) }
                    endObject()
                }
                endArray()
            }
            endObject()
            endObject()
        }
        return Gzip.compress(out.toString().encodeToByteArray())
    }

    /**
     * Parses a `.json.gz` payload. Throws [BackupCrypto.NotABackupException]
     * for anything that is not a valid backup of a supported version, and
     * [IOException] when the decompressed payload is too large.
     */
    suspend fun parse(gzipJson: ByteArray): Snapshot {
        val raw = try {
            Gzip.decompress(gzipJson)
        } catch (e: Exception) {
            throw BackupCrypto.NotABackupException("Backup file is damaged")
        }
        // Bounds a hostile or corrupt input.
        if (raw.size > MAX_PAYLOAD_BYTES) throw IOException("Backup is too large")
        // `.jsonObject` throws IllegalArgumentException when the root is valid JSON but not an
        // object, so both exception types mean the same thing here.
        val root = try {
            json.parseToJsonElement(raw.decodeToString()).jsonObject
        } catch (e: SerializationException) {
            throw BackupCrypto.NotABackupException("Backup file is damaged")
        } catch (e: IllegalArgumentException) {
            throw BackupCrypto.NotABackupException("Backup file is damaged")
        }
        // Declared outside the try so the version checks below can read it; any missing or
        // non-integer value stays 0 and is rejected as damaged.
        var format = 0
        val snapshot = try {
            format = (root["format"]?.toScalar() as? Long)?.toInt() ?: 0
            val dbVersion = (root["dbVersion"]?.toScalar() as? Long)?.toInt() ?: 0
            val createdAt = (root["createdAt"]?.toScalar() as? Long) ?: 0L
            val appVersion = (root["appVersion"]?.toScalar() as? String).orEmpty()
            val tables: Map<String, List<Map<String, Any?>>> =
                (root["tables"] as? JsonObject)?.mapValues { (_, value) ->
                    val rows = value as? JsonArray ?: return@mapValues emptyList()
                    // A row that is not a JSON object throws IllegalArgumentException, a
                    // RuntimeException, which the catch below turns into NotABackupException.
                    // Booleans are stored as 1L or 0L so they bind like SQLite integers.
                    rows.map { row ->
                        row.jsonObject.mapValues { (_, v) ->
                            when (val s = v.toScalar()) {
                                is Boolean -> if (s) 1L else 0L
                                else -> s
                            }
                        }
                    }
                }.orEmpty()
            Snapshot(dbVersion, createdAt, appVersion, tables)
        } catch (e: RuntimeException) {
            // Any structural failure means malformed input.
            throw BackupCrypto.NotABackupException("Backup file is damaged")
        }
        // Missing fields default to 0, so a JSON file that is not a backup fails here rather than
        // restoring nothing.
        if (format == 0 || snapshot.dbVersion == 0) {
            throw BackupCrypto.NotABackupException("Backup file is damaged")
        }
        // Archives from a newer format or schema than this build knows are refused.
        if (format > FORMAT || snapshot.dbVersion > 14) {
            throw BackupCrypto.NotABackupException("This backup needs a newer version of Paisa")
        }
        return snapshot
    }

    /**
     * Replaces the user data in [db] with the contents of [snapshot]. Tables in
     * the backup but missing from [db]'s current schema are skipped; columns
     * missing from the current schema are dropped from their rows.
     *
     * Sync triggers are muted while rows are written; when sync is installed,
     * ids are backfilled, anchors or balances are derived and the outbox is
     * cleared afterwards.
     */
    suspend fun restore(db: Sql, snapshot: Snapshot) {
        // The table list comes from the live schema, so table names in the payload never reach
        // SQL. Payload tables that are absent here are ignored.
        val tables = userTables(db)
        SyncSchema.setApplying(db, true)
        // Delete in reverse dependency order, then insert forward; FK checking
        // is deferred so references are only validated once every table is
        // repopulated.
        db.exec("PRAGMA defer_foreign_keys = ON")
        // Reverse of TABLE_ORDER, so child rows are removed before the parents they reference.
        for (table in tables.asReversed()) {
            db.exec("DELETE FROM `$table`")
        }
        // Only columns in the current schema are written, so column names from
        // the payload never reach SQL.
        for (table in tables) {
            val rows = snapshot.tables[table] ?: continue
            val liveColumns = SyncSchema.columnsOf(db, table).toSet()
            for (row in rows) {
                val values = row.filterKeys { it in liveColumns }
                // A row that has none of the current columns is skipped rather than inserted
                // empty.
                if (values.isNotEmpty()) db.insert(table, values)
            }
        }
        // Broken references are rejected explicitly.
        db.first("PRAGMA foreign_key_check")?.let { broken ->
            throw BackupCrypto.NotABackupException(
                "Backup has broken references (${broken.getString(0)})",
            )
        }
        // Archives older than schema 14 get the category merge applied.
        if (snapshot.dbVersion < 14) mergeOthersIntoOther(db)
        if (SyncSchema.isInstalled(db)) {
            SyncSchema.backfillIds(db, 1L)
            // Archives older than schema 10 get anchors derived; newer ones
            // get balances recomputed.
            if (snapshot.dbVersion < 10) {
                SyncSchema.deriveAnchors(db)
            } else {
                SyncSchema.recomputeBalances(db)
            }
            SyncEngine.clearAllOutbox(db)
        }
        SyncSchema.setApplying(db, false)
    }

    data class Snapshot(
        val dbVersion: Int,
        val createdAt: Long,
        val appVersion: String,
        val tables: Map<String, List<Map<String, Any?>>>,
    ) {
        /**
         * Returns 0 when the backup has no transactions table.
         */
        val transactionCount: Int get() = tables["transactions"]?.size ?: 0
    }

    // Decompressed payload ceiling; bounds a hostile or corrupt input.
    private const val MAX_PAYLOAD_BYTES: Long = 256L * 1024 * 1024

    // Parent tables first. Tables not listed come last.
    private val TABLE_ORDER = listOf(
        "accounts", "categories", "transactions",
        "budgets", "savings_goals", "recurring_transactions",
        "settings", "unrecognized_sms", "merchant_mappings",
        "debt_people", "debt_entries",
        "sync_tombstones",
    )
}
