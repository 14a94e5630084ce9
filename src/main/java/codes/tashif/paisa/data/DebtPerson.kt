/*
 * Declares the debt_people row. Its unique syncId index still allows any number of rows whose
 * syncId is null.
 */
package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

@Entity(tableName = "debt_people", indices = [Index(value = ["syncId"], unique = true)])
data class DebtPerson(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val createdAt: String,
    val syncId: String? = null,
    @ColumnInfo(defaultValue = "0") val syncStamp: Long = 0,
)
