/*
 * Declares category reads and writes plus a count of the transactions that point at a category.
 * getAllCategories is the live list; the rest are one-shot suspend calls.
 */
package codes.tashif.paisa.data

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /**
     * Ordered by orderIndex, with id breaking ties.
     */
    @Query("SELECT * FROM categories ORDER BY orderIndex ASC, id ASC")
    fun getAllCategories(): Flow<List<Category>>

    @Query("SELECT * FROM categories WHERE id = :id")
    suspend fun getCategoryById(id: Int): Category?

    @Query("SELECT * FROM categories WHERE name = :name COLLATE NOCASE AND type = :type LIMIT 1")
    suspend fun getCategoryByName(name: String, type: String): Category?

    @Insert
    suspend fun insertCategory(category: Category): Long

    @Update
    suspend fun updateCategory(category: Category)

    @Delete
    suspend fun deleteCategory(category: Category)

    /**
     * Counts every transaction row with this categoryId, soft-deleted ones included, so zero means
     * no row refers to the category at all.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE categoryId = :categoryId")
    suspend fun getTransactionCountForCategory(categoryId: Int): Int
}
