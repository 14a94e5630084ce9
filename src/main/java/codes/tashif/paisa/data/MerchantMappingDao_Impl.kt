/*
 * Stores merchant-to-category mappings keyed by merchantName. Writes bind fields through
 * bindMapping, whose positions match both the insert and the update column lists. Every read goes
 * through readMappings, which binds string arguments, resolves column indexes by name and builds
 * one MerchantMapping per row. The list flow re-runs on any change to merchant_mappings.
 */
package codes.tashif.paisa.data

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:backing-property-naming")
class MerchantMappingDao_Impl(
    private val __db: RoomDatabase,
) : MerchantMappingDao {
    private val __insertAdapterOfMerchantMapping: EntityInsertAdapter<MerchantMapping> =
        object : EntityInsertAdapter<MerchantMapping>() {
            // Because merchantName is the key and the conflict rule is OR ABORT, inserting a name
            // already present fails the statement instead of replacing the row.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `merchant_mappings` (`merchantName`,`categoryName`,`categoryType`,`createdAt`,`updatedAt`,`syncId`,`syncStamp`) VALUES (?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: MerchantMapping) {
                bindMapping(statement, entity)
            }
        }

    private val __updateAdapterOfMerchantMapping: EntityDeleteOrUpdateAdapter<MerchantMapping> =
        object : EntityDeleteOrUpdateAdapter<MerchantMapping>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `merchant_mappings` SET `merchantName` = ?,`categoryName` = ?,`categoryType` = ?,`createdAt` = ?,`updatedAt` = ?,`syncId` = ?,`syncStamp` = ? WHERE `merchantName` = ?"

            // Placeholder 8 is the WHERE key, bound from the same merchantName as placeholder 1.
            // So the update rewrites the row with the current name and cannot change the key.
            protected override fun bind(statement: SQLiteStatement, entity: MerchantMapping) {
                bindMapping(statement, entity)
                statement.bindText(8, entity.merchantName)
            }
        }

    private fun bindMapping(statement: SQLiteStatement, entity: MerchantMapping) {
        statement.bindText(1, entity.merchantName)
        statement.bindText(2, entity.categoryName)
        statement.bindText(3, entity.categoryType)
        statement.bindText(4, entity.createdAt)
        statement.bindText(5, entity.updatedAt)
        statement.bindTextOrNull(6, entity.syncId)
        statement.bindLong(7, entity.syncStamp)
    }

    /**
     * Binds each arg as text starting at position 1 and returns an empty list when no row matches.
     * A missing column makes getColumnIndexOrThrow throw, and finally still closes the statement.
     */
    private fun readMappings(_connection: SQLiteConnection, sql: String, vararg args: String): List<MerchantMapping> {
        val _stmt = _connection.prepare(sql)
        try {
            args.forEachIndexed { i, a -> _stmt.bindText(i + 1, a) }
            // Indexes are looked up by name, so the column order of SELECT * does not matter. c[0]
            // to c[6] follow this list's order, which the constructor call below relies on.
            val c = listOf("merchantName", "categoryName", "categoryType", "createdAt", "updatedAt", "syncId", "syncStamp")
                .map { getColumnIndexOrThrow(_stmt, it) }
            val _result = mutableListOf<MerchantMapping>()
            while (_stmt.step()) {
                _result.add(
                    MerchantMapping(
                        _stmt.getText(c[0]), _stmt.getText(c[1]), _stmt.getText(c[2]), _stmt.getText(c[3]), _stmt.getText(c[4]),
                        if (_stmt.isNull(c[5])) null else _stmt.getText(c[5]), _stmt.getLong(c[6]),
                    ),
                )
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    override fun getAllMappings(): Flow<List<MerchantMapping>> = createFlow(__db, false, arrayOf("merchant_mappings")) { _connection ->
        readMappings(_connection, "SELECT * FROM merchant_mappings ORDER BY merchantName COLLATE NOCASE")
    }

    /**
     * NOCASE makes 'acme' find 'ACME'. The key itself compares exactly, so rows that differ only
     * by case can coexist, and LIMIT 1 returns just one of them.
     */
    override suspend fun getMapping(merchantName: String): MerchantMapping? = performSuspending(__db, true, false) { _connection ->
        readMappings(_connection, "SELECT * FROM merchant_mappings WHERE merchantName = ? COLLATE NOCASE LIMIT 1", merchantName).firstOrNull()
    }

    override suspend fun insertMapping(mapping: MerchantMapping): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfMerchantMapping.insertAndReturnId(_connection, mapping)
    }

    override suspend fun updateMapping(mapping: MerchantMapping): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfMerchantMapping.handle(_connection, mapping)
    }

    /**
     * Compares merchantName exactly, without NOCASE, so the name must match the stored case.
     */
    override suspend fun deleteMapping(merchantName: String): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.execBound("DELETE FROM merchant_mappings WHERE merchantName = ?", merchantName)
    }
}
