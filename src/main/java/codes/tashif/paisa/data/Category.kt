package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

/**
 * Both sync columns carry SQL defaults, so rows that predate them read as NULL and 0.
 */
@Entity(tableName = "categories", indices = [Index(value = ["syncId"], unique = true)])
data class Category(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val type: String, // "income" or "expense"
    val icon: String, // emoji
    val color: String, // hex color
    val isDefault: Boolean = false,
    val orderIndex: Int = 0,
    /** Sync-stable identifier. */
    @ColumnInfo(defaultValue = "NULL")
    val syncId: String? = null,
    /** Stamp of the last change visible to sync pull. */
    @ColumnInfo(defaultValue = "0")
    val syncStamp: Long = 0,
)
