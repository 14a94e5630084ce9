package codes.tashif.paisa.data.repository

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.UnrecognizedSms
import kotlinx.coroutines.flow.Flow

/**
 * Thin wrapper around the unrecognized-SMS DAO of [AppDatabase].
 */
class SmsInboxRepository(db: AppDatabase) {

    private val unrecognizedSmsDao = db.unrecognizedSmsDao()

    /**
     * The list and the count are separate DAO queries exposed as separate flows.
     */
    val pendingUnrecognizedSms: Flow<List<UnrecognizedSms>> = unrecognizedSmsDao.getPending()
    val pendingUnrecognizedCount: Flow<Int> = unrecognizedSmsDao.getPendingCount()

    /**
     * Passes the DAO's insert result through unchanged.
     */
    suspend fun insertUnrecognizedSms(sms: UnrecognizedSms): Long =
        unrecognizedSmsDao.insert(sms)

    /** Marks the unrecognized SMS row as reviewed. */
    suspend fun markUnrecognizedReviewed(id: Int) {
        unrecognizedSmsDao.markReviewed(id)
    }

    /** Marks all pending unrecognized SMS rows as reviewed. */
    suspend fun markAllUnrecognizedReviewed(): Int =
        unrecognizedSmsDao.markAllReviewed()

    /**
     * Removes the row outright, unlike the mark-reviewed calls, which only change its review
     * state.
     */
    suspend fun deleteUnrecognized(id: Int) {
        unrecognizedSmsDao.delete(id)
    }
}
