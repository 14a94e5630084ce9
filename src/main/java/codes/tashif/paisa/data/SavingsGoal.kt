/*
 * Declares the savings_goals row. currentAmount starts at 0.0 and status at "active", and the
 * unique syncId index allows any number of null syncIds.
 */
package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

@Entity(tableName = "savings_goals", indices = [Index(value = ["syncId"], unique = true)])
data class SavingsGoal(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val targetAmount: Double,
    val currentAmount: Double = 0.0,
    val targetDate: String,
    val status: String = "active",
    val icon: String,
    val color: String,
    val syncId: String? = null,
    @ColumnInfo(defaultValue = "0") val syncStamp: Long = 0,
)
