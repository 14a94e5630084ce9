package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

/** Merchant name → category (by name and type), used to categorise new transactions. */
@Entity(tableName = "merchant_mappings", indices = [Index(value = ["syncId"], unique = true)])
data class MerchantMapping(
    @PrimaryKey val merchantName: String,
    val categoryName: String,
    val categoryType: String,
    val createdAt: String,
    val updatedAt: String,
    val syncId: String? = null,
    @ColumnInfo(defaultValue = "0") val syncStamp: Long = 0,
)
