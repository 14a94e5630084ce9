package codes.tashif.paisa.sync

import codes.tashif.paisa.backup.BackupCrypto
import codes.tashif.paisa.backup.Gzip
import codes.tashif.paisa.data.sql.JsonOut
import codes.tashif.paisa.data.sql.Sql
import codes.tashif.paisa.data.sql.toScalar
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.io.IOException

/**
 * Exports changed rows as a gzipped JSON file, and applies a peer's file into the
 * local database under last-write-wins.
 *
 * Rows are identified by their syncId and stamped by a clock that travels with
 * them.
 */
internal object SyncEngine {

    /** Version of the file's own shape; the schema version travels separately as dbVersion. */
    const val FORMAT: Int = 1

    /** What [export] produced. */
    class Export(
        /** gzip-compressed UTF-8 JSON — the whole file body. */
        val payload: ByteArray,
        val changes: Int,
        /** The outbox entries read for this export, to be passed to [clearOutbox]. */
        val outbox: List<OutboxEntry>,
    )

    /** One row of the outbox: a changed row and the stamp of its change. */
    data class OutboxEntry(val table: String, val syncId: String, val stamp: Long)

    /** What [apply] did. */
    data class ApplyResult(val applied: Int, val skipped: Int, val header: Header)

    /** The metadata a peer's file carries at the top level. */
    data class Header(
        val deviceId: String,
        val deviceName: String,
        val seq: Long,
        val full: Boolean,
        val createdAt: Long,
    )

    /**
     * 256 MiB, or 268,435,456 bytes, measured after decompression.
     */
    private const val MAX_PAYLOAD_BYTES = 256L * 1024 * 1024

    /**
     * The outbox is read before any row, and the same entries are returned. clearOutbox can then
     * leave alone edits made after this point.
     */
    suspend fun export(db: Sql, header: Header): Export {
        val outbox = readOutbox(db)
        val changed = outbox.groupBy({ it.table }, { it.syncId })
            .mapValues { it.value.toSet() }

        val localIds = SyncSchema.TABLES.filter { it.localPk }
            .associate { it.name to localToSyncIds(db, it.name) }

        var changes = 0
        val w = JsonOut()
        w.beginObject()
        w.name("format").value(FORMAT.toLong())
        w.name("dbVersion").value(db.userVersion().toInt())
        w.name("deviceId").value(header.deviceId)
        w.name("deviceName").value(header.deviceName)
        w.name("seq").value(header.seq)
        w.name("full").value(header.full)
        w.name("createdAt").value(header.createdAt)

        w.name("rows").beginObject()
        for (table in SyncSchema.TABLES) {
            val wanted = changed[table.name] ?: emptySet()
            // A full export writes every table. An incremental one skips tables with no outbox
            // entries.
            if (!header.full && wanted.isEmpty()) continue

            // Only the synced columns are written.
            val cols = SyncSchema.syncedColumns(db, table)
            val select = cols.joinToString(", ") { "`$it`" }
            val rows = db.rows(
                "SELECT syncId, syncStamp, $select FROM `${table.name}` WHERE syncId IS NOT NULL",
            )

            w.name(table.name).beginArray()
            for (row in rows) {
                val syncId = row.getString(0)
                if (!header.full && syncId !in wanted) continue

                w.beginObject()
                w.name("id").value(syncId)
                w.name("s").value(row.getLong(1))
                w.name("v").beginObject()
                cols.forEachIndexed { i, col ->
                    w.name(col)
                    val fk = table.fks[col]
                    // Column indexes are offset by 2 because syncId and syncStamp occupy positions
                    // 0 and 1 of the SELECT.
                    if (fk != null && !row.isNull(i + 2)) {
                        // Emit the parent's syncId, never its local id.
                        val parent = localIds[fk]?.get(row.getLong(i + 2))
                        // A parent row without a syncId is written as null.
                        if (parent == null) w.nullValue() else w.value(parent)
                    } else {
                        writeValue(w, row.get(i + 2))
                    }
                }
                w.endObject()
                w.endObject()
                changes++
            }
            w.endArray()
        }
        w.endObject()

        w.name("deleted").beginArray()
        // An incremental export sends only tombstones that still have an outbox entry.
        val tombSql = if (header.full) {
            "SELECT tableName, syncId, stamp FROM sync_tombstones"
        } else {
            "SELECT t.tableName, t.syncId, t.stamp FROM sync_tombstones t " +
                "JOIN sync_outbox o ON o.tableName = t.tableName AND o.syncId = t.syncId"
        }
        for (row in db.rows(tombSql)) {
            w.beginObject()
            w.name("t").value(row.getString(0))
            w.name("id").value(row.getString(1))
            w.name("s").value(row.getLong(2))
            w.endObject()
            changes++
        }
        w.endArray()
        w.endObject()

        val payload = Gzip.compress(w.toString().encodeToByteArray())
        return Export(payload, changes, outbox)
    }

    /** Whether the outbox holds anything to export. */
    suspend fun hasPendingChanges(db: Sql): Boolean =
        db.long("SELECT EXISTS (SELECT 1 FROM sync_outbox)") == 1L

    /**
     * Clears only outbox rows no edit has touched since the export read them: a
     * later edit carries a higher stamp and stays for the next file.
     */
    suspend fun clearOutbox(db: Sql, entries: List<OutboxEntry>) {
        // The stamp <= ? guard means an entry re-stamped after readOutbox survives this delete and
        // goes out in the next file.
        for (e in entries) db.exec(
            "DELETE FROM sync_outbox WHERE tableName = ? AND syncId = ? AND stamp <= ?",
            e.table, e.syncId, e.stamp,
        )
    }

    /** Empties the whole outbox. */
    suspend fun clearAllOutbox(db: Sql) {
        db.exec("DELETE FROM sync_outbox")
    }

    private suspend fun readOutbox(db: Sql): List<OutboxEntry> =
        db.rows("SELECT tableName, syncId, stamp FROM sync_outbox").map {
            OutboxEntry(it.getString(0), it.getString(1), it.getLong(2))
        }

    private fun writeValue(w: JsonOut, value: Any?) {
        when (value) {
            null -> w.nullValue()
            is Long -> w.value(value)
            is Double -> w.value(value)
            is ByteArray -> w.value(value.decodeToString()) // BLOB, written as text
            else -> w.value(value.toString())
        }
    }

    /** Parses the file and returns only its header. */
    suspend fun readHeader(gzipJson: ByteArray): Header = parse(gzipJson).header

    /** Applies one peer file. */
    suspend fun apply(db: Sql, gzipJson: ByteArray): ApplyResult {
        val file = parse(gzipJson)
        SyncSchema.setApplying(db, true)
        // Both maps are built once and kept current by applyRow as it inserts rows with local
        // primary keys.
        val localIds = SyncSchema.TABLES.filter { it.localPk }
            .associate { it.name to syncToLocalIds(db, it.name) }
        val syncIds = SyncSchema.TABLES.filter { it.localPk }
            .associate { it.name to localToSyncIds(db, it.name) }

        // Highest stamp seen in the file, folded into the local clock at the end.
        var clock = 0L
        var applied = 0
        var skipped = 0

        // Tables run in TABLES order, so parents come before children. A child row can then find a
        // parent inserted earlier from the same file.
        for (table in SyncSchema.TABLES) {
            val rows = file.rows[table.name] ?: continue
            val cols = SyncSchema.syncedColumns(db, table).toSet()
            for (row in rows) {
                // The clock counts every row's stamp, including rows that end up skipped or
                // unchanged.
                clock = maxOf(clock, row.stamp)
                when (applyRow(db, table, cols, row, localIds, syncIds)) {
                    Outcome.APPLIED -> applied++
                    Outcome.SKIPPED -> skipped++
                    Outcome.UNCHANGED -> {}
                }
            }
        }

        val tombs = file.deleted.groupBy { it.table }
        // Reverse order: children are deleted before their parents.
        for (table in SyncSchema.TABLES.asReversed()) {
            for (t in tombs[table.name].orEmpty()) {
                clock = maxOf(clock, t.stamp)
                if (applyTombstone(db, table, t)) applied++
            }
        }

        // Folds the highest stamp seen into the local clock. An empty file passes 0.
        SyncSchema.observeClock(db, clock)
        // The flag is switched off before balances are recomputed.
        SyncSchema.setApplying(db, false)
        // Balances are recomputed once, after every row and tombstone in the file is in place.
        SyncSchema.recomputeBalances(db)
        return ApplyResult(applied, skipped, file.header)
    }

    private enum class Outcome { APPLIED, UNCHANGED, SKIPPED }

    /** Applies one peer row under last-write-wins on its stamp. */
    private suspend fun applyRow(
        db: Sql,
        table: SyncSchema.Table,
        localCols: Set<String>,
        row: Row,
        localIds: Map<String, MutableMap<String, Long>>,
        syncIds: Map<String, MutableMap<Long, String>>,
    ): Outcome {
        // A tombstone at or after this stamp wins; an older one is dropped and the
        // row comes back.
        val tomb = tombstoneStamp(db, table.name, row.syncId)
        if (tomb != null) {
            // On equal stamps the tombstone wins and the row stays deleted.
            if (tomb >= row.stamp) return Outcome.UNCHANGED
            db.exec("DELETE FROM sync_tombstones WHERE tableName = ? AND syncId = ?",
                table.name, row.syncId)
        }

        // Translate parent syncIds to this device's ids; only columns this device
        // has are kept.
        val values = LinkedHashMap<String, Any?>()
        for ((col, raw) in row.values) {
            if (col !in localCols) continue
            val fk = table.fks[col]
            if (fk != null && raw != null) {
                // Parent links arrive as the parent's syncId, so raw is looked up by its string
                // form.
                val local = localIds[fk]?.get(raw.toString())
                if (local == null) {
                    // An unknown parent skips the row if the link is required,
                    // otherwise the link is left NULL.
                    if (isRequired(db, table.name, col)) return Outcome.SKIPPED
                    values[col] = null
                } else values[col] = local
            } else values[col] = sqlValue(raw)
        }

        val existing = db.first(
            "SELECT rowid, syncStamp FROM `${table.name}` WHERE syncId = ?",
            row.syncId,
        )

        if (existing == null) {
            values["syncId"] = row.syncId
            values["syncStamp"] = row.stamp
            // Derived columns start at zero and are recomputed locally.
            for (d in table.derived) values[d] = 0L
            // Tables with local primary keys never replace an existing row.
            val conflict = if (table.localPk) "IGNORE" else "REPLACE"
            val rowId = db.insert(table.name, values, conflict)
            // -1: the insert was ignored.
            if (rowId == -1L) return Outcome.SKIPPED
            if (table.localPk) {
                localIds[table.name]?.put(row.syncId, rowId)
                syncIds[table.name]?.put(rowId, row.syncId)
            }
            return Outcome.APPLIED
        }

        val rowId = existing.getLong(0)
        val localStamp = existing.getLong(1)
        if (row.stamp < localStamp) return Outcome.UNCHANGED
        // On a tie, the larger canonical form of the values wins.
        if (row.stamp == localStamp) {
            // Peer values carry parent syncIds and BLOBs as text. localValues builds the same
            // shape, so the two strings compare like with like.
            val peer = canonical(row.values)
            val ours = localValues(db, table, rowId, localCols, syncIds)
            // Both devices pick the same winner on a tie, because each keeps the lexicographically
            // larger string.
            if (peer <= canonical(ours)) return Outcome.UNCHANGED
        }

        // syncStamp records the stamp of the winning change.
        values["syncStamp"] = row.stamp
        // A conflicting update is ignored, yet the row still counts as applied.
        db.update(table.name, values, "rowid = ?", rowId, conflict = "IGNORE")
        return Outcome.APPLIED
    }

    private suspend fun applyTombstone(db: Sql, table: SyncSchema.Table, t: Tomb): Boolean {
        val row = db.first(
            "SELECT rowid, syncStamp FROM `${table.name}` WHERE syncId = ?",
            t.syncId,
        )
        var killed = false
        if (row != null) {
            val rowId = row.getLong(0)
            val localStamp = row.getLong(1)
            // A local row stamped after the tombstone survives it.
            if (localStamp > t.stamp) return false
            // The delete can fail on a foreign key when local children still reference the row.
            try {
                db.exec("DELETE FROM `${table.name}` WHERE rowid = ?",
                    rowId)
                killed = true
            } catch (e: Exception) {
                // A constraint failure means something still depends on the row:
                // keep it, restamp it and queue it so peers learn it survived.
                // Any other failure aborts.
                if (!e.isConstraintFailure()) throw e
                // The row gets a fresh local stamp. Its outbox entry carries that stamp so the
                // survival goes out in the next export.
                val tick = SyncSchema.tick(db)
                db.exec("UPDATE `${table.name}` SET syncStamp = ? WHERE rowid = ?",
                    tick, rowId)
                db.exec(
                    "INSERT OR REPLACE INTO sync_outbox (tableName, syncId, stamp)" +
                        " VALUES (?, ?, ?)",
                    table.name, t.syncId, tick,
                )
                return false
            }
        }
        // Recorded even with no local row, so an older copy arriving later stays
        // deleted.
        val had = tombstoneStamp(db, table.name, t.syncId)
        // Only the newest tombstone is kept. An older or equal one arriving later changes nothing.
        if (had == null || had < t.stamp) {
            db.exec(
                "INSERT OR REPLACE INTO sync_tombstones (tableName, syncId, stamp)" +
                    " VALUES (?, ?, ?)",
                table.name, t.syncId, t.stamp,
            )
        }
        return killed
    }

    /**
     * True when this exception or any of its causes is a SQLite constraint
     * failure, matched by class simple name or by a message mentioning
     * "constraint".
     */
    private fun Exception.isConstraintFailure(): Boolean =
        generateSequence<Throwable>(this) { it.cause }.any {
            // Any exception in the chain whose message contains "constraint" counts, whatever its
            // class.
            it::class.simpleName == "SQLiteConstraintException" ||
                (it.message ?: "").contains("constraint", ignoreCase = true)
        }

    private suspend fun tombstoneStamp(db: Sql, table: String, syncId: String): Long? =
        db.long(
            "SELECT stamp FROM sync_tombstones WHERE tableName = ? AND syncId = ?",
            table, syncId,
        )

    /**
     * Results last as long as this object and are keyed "table.column".
     */
    private val requiredCache = mutableMapOf<String, Boolean>()

    private suspend fun isRequired(db: Sql, table: String, col: String): Boolean =
        requiredCache.getOrPut("$table.$col") {
            db.rows("PRAGMA table_info(`$table`)")
                .any { it.getString(it.index("name")) == col && it.getInt(it.index("notnull")) == 1 }
        }

    /**
     * Returns an empty map when the row is gone. Parent links become syncIds, with null when the
     * parent has none.
     */
    private suspend fun localValues(
        db: Sql,
        table: SyncSchema.Table,
        rowid: Long,
        cols: Set<String>,
        syncIds: Map<String, Map<Long, String>>,
    ): Map<String, Any?> {
        val names = cols.toList()
        val out = LinkedHashMap<String, Any?>()
        val row = db.first(
            "SELECT ${names.joinToString(", ") { "`$it`" }} FROM `${table.name}`" +
                " WHERE rowid = ?",
            rowid,
        ) ?: return out
        names.forEachIndexed { i, col ->
            val fk = table.fks[col]
            val v = row.get(i)
            out[col] = when {
                v == null -> null
                // BLOBs compare as text.
                fk == null -> if (v is ByteArray) v.decodeToString() else v
                else -> syncIds[fk]?.get(row.getLong(i))
            }
        }
        return out
    }

    /** A deterministic string form of a row's values, compared when two stamps tie. */
    private fun canonical(values: Map<String, Any?>): String {
        return values.entries.sortedBy { it.key }.joinToString("\u0001") { (key, value) ->
            "$key=${value ?: "\u0000"}"
        }
    }

    /**
     * The keys come from the id column, so this applies only to tables with localPk.
     */
    private suspend fun syncToLocalIds(db: Sql, table: String): MutableMap<String, Long> {
        val out = mutableMapOf<String, Long>()
        db.rows("SELECT syncId, id FROM `$table` WHERE syncId IS NOT NULL").forEach {
            out[it.getString(0)] = it.getLong(1)
        }
        return out
    }

    private suspend fun localToSyncIds(db: Sql, table: String): MutableMap<Long, String> {
        val out = mutableMapOf<Long, String>()
        db.rows("SELECT id, syncId FROM `$table` WHERE syncId IS NOT NULL").forEach {
            out[it.getLong(0)] = it.getString(1)
        }
        return out
    }

    /** Normalises a peer's value to something SQL can bind; text stays text. */
    private fun sqlValue(raw: Any?): Any? = when (raw) {
        // Booleans bind as 1 or 0.
        null, is Long, is Double -> raw
        is Boolean -> if (raw) 1L else 0L
        else -> raw.toString()
    }

    // --- Parsing: validate fully before anything touches the database ----------

    /** Thrown for a file from an install we cannot yet read. */
    class NewerVersionException : IOException(
        "Another device runs a newer Paisa. Update this one to keep syncing.",
    )

    private class Tomb(val table: String, val syncId: String, val stamp: Long)

    private class Row(val syncId: String, val stamp: Long, val values: Map<String, Any?>)

    private class File(
        val header: Header,
        val rows: Map<String, List<Row>>,
        val deleted: List<Tomb>,
    )

    /** Strict JSON: malformed input is rejected as a damaged file. */
    private val json = Json { isLenient = false }

    private suspend fun parse(gzipJson: ByteArray): File {
        // Any failure to decompress is reported as a damaged file, not as the underlying error.
        val bytes = try {
            Gzip.decompress(gzipJson)
        } catch (e: Exception) {
            throw BackupCrypto.NotABackupException("Sync file is damaged")
        }
        // Refuse before parsing.
        if (bytes.size > MAX_PAYLOAD_BYTES) throw IOException("Sync file is too large")

        val root = try {
            // decodeToString replaces malformed UTF-8 rather than throwing, so only the JSON parse
            // can reject the text.
            json.parseToJsonElement(bytes.decodeToString()).jsonObject
        } catch (e: SerializationException) {
            throw BackupCrypto.NotABackupException("Sync file is damaged")
        } catch (e: IllegalArgumentException) {
            throw BackupCrypto.NotABackupException("Sync file is damaged")
        }

        try {
            val format = (root["format"]?.toScalar() as? Long)?.toInt() ?: 0
            val dbVersion = (root["dbVersion"]?.toScalar() as? Long)?.toInt() ?: 0
            val header = Header(
                deviceId = (root["deviceId"]?.toScalar() as? String).orEmpty(),
                deviceName = (root["deviceName"]?.toScalar() as? String).orEmpty(),
                seq = (root["seq"]?.toScalar() as? Long) ?: 0L,
                full = (root["full"]?.toScalar() as? Boolean) ?: false,
                createdAt = (root["createdAt"]?.toScalar() as? Long) ?: 0L,
            )

            val rows = mutableMapOf<String, MutableList<Row>>()
            (root["rows"] as? JsonObject)?.forEach { (table, value) ->
                rows[table] = value.jsonArray.mapNotNull { el ->
                    val obj = el.jsonObject
                    // Rows without a string id map to null and are dropped by mapNotNull.
                    val syncId = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
                    val stamp = (obj["s"]?.toScalar() as? Long) ?: 0L
                    val values = (obj["v"] as? JsonObject)
                        ?.mapValues { (_, v) -> if (v is JsonPrimitive || v is JsonNull) v.toScalar() else null }
                        ?: emptyMap()
                    if (syncId.isNotEmpty()) Row(syncId, stamp, values) else null
                }.toMutableList()
            }

            val deleted = (root["deleted"] as? JsonArray)?.map { el ->
                val o = el.jsonObject
                // Missing fields default to empty strings or 0. A tomb whose table matches no
                // known table is never applied.
                Tomb(
                    table = o["t"]?.toScalar() as? String ?: "",
                    syncId = o["id"]?.toScalar() as? String ?: "",
                    stamp = o["s"]?.toScalar() as? Long ?: 0L,
                )
            }.orEmpty()

            // A missing or non-integer format reads as 0 and is rejected here, as is a file with
            // no deviceId.
            if (format == 0 || header.deviceId.isEmpty()) {
                throw BackupCrypto.NotABackupException("Sync file is damaged")
            }
            // Checked before anything is applied.
            if (format > FORMAT || dbVersion > 14) {
                throw NewerVersionException()
            }
            return File(header, rows, deleted)
        } catch (e: IOException) {
            throw e
        } catch (e: RuntimeException) {
            // A mis-shaped element throws; that is still a damaged file.
            throw BackupCrypto.NotABackupException("Sync file is damaged")
        }
    }
}
