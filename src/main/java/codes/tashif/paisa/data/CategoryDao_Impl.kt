/*
 * Runs CategoryDao calls through Room, writes in a transaction and reads read-only outside one.
 * All three category reads go through readCategories, which prepares the SQL, binds each argument
 * as text, maps every row to a Category and closes the statement; single-row reads take the first
 * element or null. getAllCategories re-runs whenever the categories table changes, and the
 * transaction count prepares its own statement.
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
class CategoryDao_Impl(
    private val __db: RoomDatabase,
) : CategoryDao {
    /**
     * nullif(?, 0) turns id 0 into NULL so SQLite assigns the id that insertCategory returns; OR
     * ABORT fails on a clashing id or syncId.
     */
    private val __insertAdapterOfCategory: EntityInsertAdapter<Category> =
        object : EntityInsertAdapter<Category>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `categories` (`id`,`name`,`type`,`icon`,`color`,`isDefault`,`orderIndex`,`syncId`,`syncStamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: Category) {
                bindCategory(statement, entity)
            }
        }

    private val __updateAdapterOfCategory: EntityDeleteOrUpdateAdapter<Category> =
        object : EntityDeleteOrUpdateAdapter<Category>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `categories` SET `id` = ?,`name` = ?,`type` = ?,`icon` = ?,`color` = ?,`isDefault` = ?,`orderIndex` = ?,`syncId` = ?,`syncStamp` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Category) {
                bindCategory(statement, entity)
                // The tenth position is the WHERE id; the first nine come from bindCategory.
                statement.bindLong(10, entity.id.toLong())
            }
        }

    private val __deleteAdapterOfCategory: EntityDeleteOrUpdateAdapter<Category> =
        object : EntityDeleteOrUpdateAdapter<Category>() {
            protected override fun createQuery(): String = "DELETE FROM `categories` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Category) {
                statement.bindLong(1, entity.id.toLong())
            }
        }

    /**
     * Positions 1 to 9 follow the column lists of both the insert and update queries; a new
     * Category field means changing all three.
     */
    private fun bindCategory(statement: SQLiteStatement, entity: Category) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.icon)
        statement.bindText(5, entity.color)
        statement.bindBoolean(6, entity.isDefault)
        statement.bindLong(7, entity.orderIndex.toLong())
        statement.bindTextOrNull(8, entity.syncId)
        statement.bindLong(9, entity.syncStamp)
    }

    /**
     * Arguments bind to placeholders 1, 2 and so on in order, always as text. An id lookup passes
     * the number as text, and SQLite applies the id column's integer affinity to it before
     * comparing.
     */
    private fun readCategories(_connection: SQLiteConnection, sql: String, vararg args: String): List<Category> {
        val _stmt = _connection.prepare(sql)
        try {
            args.forEachIndexed { i, a -> _stmt.bindText(i + 1, a) }
            // Column indexes are found by name once, before stepping; a missing column throws
            // here. The list order must match the positional Category arguments built below.
            val c = listOf("id", "name", "type", "icon", "color", "isDefault", "orderIndex", "syncId", "syncStamp")
                .map { getColumnIndexOrThrow(_stmt, it) }
            val _result = mutableListOf<Category>()
            // step returns false after the last row, so an empty result gives an empty list.
            while (_stmt.step()) {
                // Any non-zero isDefault reads as true, and a NULL syncId becomes null.
                _result.add(
                    Category(
                        _stmt.getLong(c[0]).toInt(), _stmt.getText(c[1]), _stmt.getText(c[2]), _stmt.getText(c[3]),
                        _stmt.getText(c[4]), _stmt.getLong(c[5]) != 0L, _stmt.getLong(c[6]).toInt(),
                        if (_stmt.isNull(c[7])) null else _stmt.getText(c[7]), _stmt.getLong(c[8]),
                    ),
                )
            }
            return _result
        } finally {
            // Runs even when a read throws, so the statement is always released.
            _stmt.close()
        }
    }

    override fun getAllCategories(): Flow<List<Category>> = createFlow(__db, false, arrayOf("categories")) { _connection ->
        readCategories(_connection, "SELECT * FROM categories ORDER BY orderIndex ASC, id ASC")
    }

    /**
     * Null when no row has that id.
     */
    override suspend fun getCategoryById(id: Int): Category? = performSuspending(__db, true, false) { _connection ->
        readCategories(_connection, "SELECT * FROM categories WHERE id = ?", id.toString()).firstOrNull()
    }

    override suspend fun getCategoryByName(name: String, type: String): Category? = performSuspending(__db, true, false) { _connection ->
        readCategories(_connection, "SELECT * FROM categories WHERE name = ? COLLATE NOCASE AND type = ? LIMIT 1", name, type).firstOrNull()
    }

    override suspend fun insertCategory(category: Category): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCategory.insertAndReturnId(_connection, category)
    }

    override suspend fun updateCategory(category: Category): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfCategory.handle(_connection, category)
    }

    override suspend fun deleteCategory(category: Category): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfCategory.handle(_connection, category)
    }

    /**
     * COUNT(*) always yields one row; the 0 fallback only covers a statement that yields none.
     */
    override suspend fun getTransactionCountForCategory(categoryId: Int): Int = performSuspending(__db, true, false) { _connection ->
        val _stmt = _connection.prepare("SELECT COUNT(*) FROM transactions WHERE categoryId = ?")
        try {
            _stmt.bindLong(1, categoryId.toLong())
            if (_stmt.step()) _stmt.getLong(0).toInt() else 0
        } finally {
            _stmt.close()
        }
    }
}
