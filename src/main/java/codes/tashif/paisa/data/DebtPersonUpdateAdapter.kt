/*
 * Fills one UPDATE statement from a DebtPerson: createQuery supplies the SQL, and bind fills its
 * six placeholders in order, the first five for the SET columns and the sixth, the id again, for
 * the WHERE match.
 */
package codes.tashif.paisa.data

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/**
 * Update adapter for `debt_people` rows: writes every column of the entity and matches the row by `id`.
 */
internal class DebtPersonUpdateAdapter : EntityDeleteOrUpdateAdapter<DebtPerson>() {
    protected override fun createQuery(): String = """
        UPDATE OR ABORT `debt_people` SET `id` = ?,`name` = ?,`createdAt` = ?,`syncId` = ?,`syncStamp` = ? WHERE `id` = ?
    """.trimIndent()

    protected override fun bind(statement: SQLiteStatement, entity: DebtPerson) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.createdAt)
        val _tmpSyncId: String? = entity.syncId
        // A null syncId is stored as SQL NULL instead of being bound as text.
        if (_tmpSyncId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpSyncId)
        }
        statement.bindLong(5, entity.syncStamp)
        // Placeholder 6 reuses the entity's id, so the statement changes only the row whose stored
        // id equals it.
        statement.bindLong(6, entity.id.toLong())
    }
}
