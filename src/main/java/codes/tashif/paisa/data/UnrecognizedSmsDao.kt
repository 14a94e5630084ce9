/*
 * Room DAO for inbox messages that no parser read. It lists and counts the messages still
 * unreviewed as Flows. Inserts deduplicate on the unique (sender, timestamp, bodyHash) index.
 * Messages can be marked reviewed singly or all at once, or deleted.
 */
package codes.tashif.paisa.data

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UnrecognizedSmsDao {
    /**
     * Newest message first.
     */
    @Query("SELECT * FROM unrecognized_sms WHERE reviewed = 0 ORDER BY timestamp DESC")
    fun getPending(): Flow<List<UnrecognizedSms>>

    @Query("SELECT COUNT(*) FROM unrecognized_sms WHERE reviewed = 0")
    fun getPendingCount(): Flow<Int>

    /** Returns -1 when the same (sender, timestamp, bodyHash) is already stored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(sms: UnrecognizedSms): Long

    @Query("UPDATE unrecognized_sms SET reviewed = 1 WHERE id = :id")
    suspend fun markReviewed(id: Int)

    /**
     * Returns how many rows the update changed, which is 0 when none were pending.
     */
    @Query("UPDATE unrecognized_sms SET reviewed = 1 WHERE reviewed = 0")
    suspend fun markAllReviewed(): Int

    /**
     * Removes the row whatever its reviewed state.
     */
    @Query("DELETE FROM unrecognized_sms WHERE id = :id")
    suspend fun delete(id: Int)
}
