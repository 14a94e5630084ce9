package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

/** A spending limit for one month; categoryId null means the whole month's spending. */
@Entity(tableName = "budgets", indices = [Index(value = ["syncId"], unique = true)])
data class Budget(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val categoryId: Int? = null,
    val budgetAmount: Double,
    val month: Int,
    val year: Int,
    val budgetType: String = "monthly",
    val startDate: Long? = null,
    val endDate: Long? = null,
    val budgetName: String? = null,
    val syncId: String? = null,
    @ColumnInfo(defaultValue = "0") val syncStamp: Long = 0,
)
