/*
 * Room access for debt people and their signed entries. Most reads skip rows whose syncStamp
 * equals Tombstone.STAMP, while the by-id lookups and the deletes act on any row. Balances are
 * sums of entry amounts, and the Flow queries re-emit when the tables change.
 */
package codes.tashif.paisa.data

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DebtDao {
    // Queries
    @Query("""
        SELECT p.*, COALESCE(SUM(e.amount), 0) as balance
        FROM debt_people p
        LEFT JOIN debt_entries e ON e.personId = p.id AND e.syncStamp != ${codes.tashif.paisa.data.Tombstone.STAMP}
        WHERE p.syncStamp != ${codes.tashif.paisa.data.Tombstone.STAMP}
        GROUP BY p.id
        ORDER BY p.createdAt DESC
    """)
    /**
     * The tombstone filter sits in the join condition, so a person with no live entries still
     * appears, with COALESCE giving a balance of 0. For example, entries of 50 and -20 give a
     * balance of 30, meaning they owe you 30.
     */
    fun getPeopleWithBalances(): Flow<List<DebtPersonBalance>>
    
    /**
     * This lookup has no tombstone filter, so it can return a tombstoned person.
     */
    @Query("SELECT * FROM debt_people WHERE id = :id")
    suspend fun getPerson(id: Int): DebtPerson?
    
    @Query("SELECT * FROM debt_people WHERE name = :name AND syncStamp != ${codes.tashif.paisa.data.Tombstone.STAMP} LIMIT 1")
    suspend fun getPersonByName(name: String): DebtPerson?
    
    @Query("SELECT * FROM debt_entries WHERE personId = :personId AND syncStamp != ${codes.tashif.paisa.data.Tombstone.STAMP} ORDER BY entryDate DESC")
    fun getEntries(personId: Int): Flow<List<DebtEntry>>
    
    /**
     * Like getPerson, this can return a tombstoned entry.
     */
    @Query("SELECT * FROM debt_entries WHERE id = :id")
    suspend fun getEntry(id: Int): DebtEntry?
    
    @Query("SELECT COALESCE(SUM(amount), 0) FROM debt_entries WHERE personId = :personId AND syncStamp != ${codes.tashif.paisa.data.Tombstone.STAMP}")
    suspend fun getBalance(personId: Int): Double
    
    // Inserts
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPerson(person: DebtPerson): Long
    
    /**
     * REPLACE means a clash on the primary key or the unique syncId index overwrites the existing
     * row. The return value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEntry(entry: DebtEntry): Long
    
    // Updates
    @Update
    suspend fun updatePerson(person: DebtPerson)
    
    @Update
    suspend fun updateEntry(entry: DebtEntry)
    
    // Deletes
    @Delete
    suspend fun deletePerson(person: DebtPerson)
    
    /**
     * Removes the row outright instead of tombstoning it.
     */
    @Query("DELETE FROM debt_entries WHERE id = :id")
    suspend fun deleteEntry(id: Int)
    
    /**
     * Removes every entry linked to that transaction, tombstoned or not.
     */
    @Query("DELETE FROM debt_entries WHERE transactionSyncId = :transactionSyncId")
    suspend fun deleteEntriesForTransaction(transactionSyncId: String)
    
    // Transaction-linked entries
    @Query("SELECT e.*, p.name as personName FROM debt_entries e INNER JOIN debt_people p ON e.personId = p.id WHERE e.transactionSyncId = :transactionSyncId AND e.syncStamp != ${codes.tashif.paisa.data.Tombstone.STAMP}")
    fun observeEntriesForTransaction(transactionSyncId: String): Flow<List<DebtEntryWithPerson>>
    
    /** Non-tombstoned only: a sync-tombstoned entry must never be surfaced. */
    @Query("SELECT * FROM debt_entries WHERE transactionSyncId = :transactionSyncId AND syncStamp != ${codes.tashif.paisa.data.Tombstone.STAMP}")
    suspend fun getEntriesForTransaction(transactionSyncId: String): List<DebtEntry>
}
