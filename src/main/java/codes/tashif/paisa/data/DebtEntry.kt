package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import androidx.room3.Index
import androidx.room3.PrimaryKey

/**
 * The sign of amount carries the direction, so a balance is the plain sum: +100 then -40 leaves 60
 * owed to you.
 */
@Entity(
    tableName = "debt_entries",
    foreignKeys = [ForeignKey(entity = DebtPerson::class, parentColumns = ["id"], childColumns = ["personId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("personId"), Index(value = ["syncId"], unique = true)],
)
data class DebtEntry(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val personId: Int,
    val amount: Double, // positive = they owe you, negative = you owe them
    val note: String,
    val entryDate: String, // ISO 8601
    val transactionSyncId: String? = null, // Link to source transaction
    val createdAt: String, // ISO 8601
    /** Sync-stable identifier. */
    @ColumnInfo(defaultValue = "NULL")
    val syncId: String? = null,
    /** Stamp of the last change visible to sync pull. */
    @ColumnInfo(defaultValue = "0")
    val syncStamp: Long = 0,
)
