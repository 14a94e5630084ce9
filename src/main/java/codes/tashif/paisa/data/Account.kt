package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

/**
 * A money account. currentBalance is derived: the balance anchor (or the opening balance when
 * there is none) plus the transactions after balanceAnchorAt.
 */
@Entity(tableName = "accounts", indices = [Index(value = ["syncId"], unique = true)])
data class Account(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val type: String,
    val openingBalance: Double = 0.0,
    val currentBalance: Double = 0.0,
    val icon: String = "account_balance",
    val color: String = "#B5EAD7",
    val bankName: String? = null,
    val accountLast4: String? = null,
    val creditLimit: Double? = null,
    @ColumnInfo(defaultValue = "0") val orderIndex: Int = 0,
    @ColumnInfo(defaultValue = "0") val isDefault: Boolean = false,
    @ColumnInfo(defaultValue = "0") val balanceAnchor: Double = 0.0,
    @ColumnInfo(defaultValue = "") val balanceAnchorAt: String = "",
    val syncId: String? = null,
    @ColumnInfo(defaultValue = "0") val syncStamp: Long = 0,
)
