/*
 * Declares the merchant-mapping queries. Lookups ignore case through COLLATE NOCASE, while
 * deleteMapping matches the name exactly.
 */
package codes.tashif.paisa.data

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MerchantMappingDao {
    @Query("SELECT * FROM merchant_mappings ORDER BY merchantName COLLATE NOCASE")
    fun getAllMappings(): Flow<List<MerchantMapping>>

    @Query("SELECT * FROM merchant_mappings WHERE merchantName = :merchantName COLLATE NOCASE LIMIT 1")
    suspend fun getMapping(merchantName: String): MerchantMapping?

    @Insert
    suspend fun insertMapping(mapping: MerchantMapping): Long

    /**
     * Finds the row by its merchantName key, so a mapping cannot be renamed through an update.
     */
    @Update
    suspend fun updateMapping(mapping: MerchantMapping)

    @Query("DELETE FROM merchant_mappings WHERE merchantName = :merchantName")
    suspend fun deleteMapping(merchantName: String)
}
