package codes.tashif.paisa.data

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

/** A bank-looking SMS no parser understood, kept for review. Not synced. */
@Entity(tableName = "unrecognized_sms", indices = [Index(value = ["sender", "timestamp", "bodyHash"], unique = true)])
data class UnrecognizedSms(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val sender: String,
    val body: String,
    val bodyHash: String,
    val timestamp: Long,
    val reviewed: Boolean = false,
    val createdAt: String,
)
