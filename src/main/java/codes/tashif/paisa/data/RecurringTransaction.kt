/*
 * Declares the recurring_transactions row. Deleting its category or account cascades and removes
 * the rule, whereas transactions restrict such deletes. nextExecutionDate is stored as yyyy-MM-dd
 * text, so ascending text order is date order, and it is indexed. The unique syncId index still
 * allows many null syncIds.
 */
package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import androidx.room3.Index
import androidx.room3.PrimaryKey

/** A rule that posts a transaction on nextExecutionDate (yyyy-MM-dd) and then advances it. */
@Entity(
    tableName = "recurring_transactions",
    foreignKeys = [
        ForeignKey(entity = Category::class, parentColumns = ["id"], childColumns = ["categoryId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = Account::class, parentColumns = ["id"], childColumns = ["accountId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("nextExecutionDate"), Index("categoryId"), Index("accountId"), Index(value = ["syncId"], unique = true)],
)
data class RecurringTransaction(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val amount: Double,
    val type: String,
    val categoryId: Int,
    val accountId: Int,
    val note: String = "",
    val frequency: String, // daily, weekly, monthly, yearly
    val nextExecutionDate: String,
    val enabled: Boolean = true,
    val syncId: String? = null,
    @ColumnInfo(defaultValue = "0") val syncStamp: Long = 0,
)
