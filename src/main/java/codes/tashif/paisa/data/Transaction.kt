/*
 * Declares the transactions table. Its category and account keys restrict deletion, so a category
 * or account still referenced by a transaction cannot be deleted. transactionHash and syncId have
 * unique indexes, and null values do not conflict. So any number of entries without a hash can
 * coexist, while two rows with the same hash cannot.
 */
package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import androidx.room3.Index
import androidx.room3.PrimaryKey

/** One income or expense; amount is positive and type gives the direction. */
@Entity(
    tableName = "transactions",
    foreignKeys = [
        ForeignKey(entity = Category::class, parentColumns = ["id"], childColumns = ["categoryId"], onDelete = ForeignKey.RESTRICT),
        ForeignKey(entity = Account::class, parentColumns = ["id"], childColumns = ["accountId"], onDelete = ForeignKey.RESTRICT),
    ],
    indices = [
        Index("transactionDate"), Index("categoryId"), Index("accountId"),
        Index(value = ["transactionHash"], unique = true), Index(value = ["syncId"], unique = true),
    ],
)
/**
 * Because transactionDate uses the fixed format noted below, it sorts chronologically as plain
 * text. isDeleted is a column of its own, apart from the syncStamp tombstone.
 */
data class Transaction(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val amount: Double,
    val type: String, // "income" or "expense"
    val categoryId: Int,
    val accountId: Int,
    val note: String = "",
    val transactionDate: String, // yyyy-MM-dd'T'HH:mm:ss
    val createdAt: String,
    val updatedAt: String,
    val attachmentPath: String? = null,
    val tags: String = "",
    val merchantName: String? = null,
    val bankName: String? = null,
    val smsBody: String? = null,
    val smsSender: String? = null,
    val accountNumber: String? = null,
    val balanceAfter: Double? = null,
    val transactionHash: String? = null,
    val source: String = "manual",
    val currency: String = "INR",
    val reference: String? = null,
    val isDeleted: Boolean = false,
    val syncId: String? = null,
    @ColumnInfo(defaultValue = "0") val syncStamp: Long = 0,
)
