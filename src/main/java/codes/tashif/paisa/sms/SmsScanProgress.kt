/*
 * Carries the counts of an inbox scan between the worker and its observers. It is flattened into
 * WorkManager Data under fixed keys and rebuilt from that Data. The extension at the end picks
 * which WorkInfo of the unique work to read and whether to use its progress or its output.
 */
package codes.tashif.paisa.sms

import androidx.work.Data
import androidx.work.WorkManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The state of the current (or last) inbox scan. */
data class SmsScanProgress(
    val isRunning: Boolean = false,
    val total: Int = 0,
    val processed: Int = 0,
    val saved: Int = 0,
    val duplicates: Int = 0,
    val unrecognized: Int = 0,
) {
    /**
     * isRunning is not written. Readers take it from the work state and pass it to from.
     */
    fun toData(): Data = Data.Builder()
        .putInt(KEY_TOTAL, total)
        .putInt(KEY_PROCESSED, processed)
        .putInt(KEY_SAVED, saved)
        .putInt(KEY_DUPLICATES, duplicates)
        .putInt(KEY_UNRECOGNIZED, unrecognized)
        .build()

    /**
     * The same keys serve toData and from, so renaming one breaks reading.
     */
    companion object {
        private const val KEY_TOTAL = "total"
        private const val KEY_PROCESSED = "processed"
        private const val KEY_SAVED = "saved"
        private const val KEY_DUPLICATES = "duplicates"
        private const val KEY_UNRECOGNIZED = "unrecognized"

        // A missing key reads as 0, so an empty Data gives all-zero counts.
        fun from(data: Data, isRunning: Boolean) = SmsScanProgress(
            isRunning = isRunning,
            total = data.getInt(KEY_TOTAL, 0),
            processed = data.getInt(KEY_PROCESSED, 0),
            saved = data.getInt(KEY_SAVED, 0),
            duplicates = data.getInt(KEY_DUPLICATES, 0),
            unrecognized = data.getInt(KEY_UNRECOGNIZED, 0),
        )
    }
}

/**
 * Progress of the [SmsReaderWorker]'s unique work: its progress data while it is queued or
 * running, the counts it finished with afterwards.
 */
fun WorkManager.smsScanProgress(): Flow<SmsScanProgress> =
    getWorkInfosForUniqueWorkFlow(SmsReaderWorker.WORK_NAME).map { infos ->
        val info = infos.firstOrNull { !it.state.isFinished } ?: infos.lastOrNull() ?: return@map SmsScanProgress()
        // A finished run reports from its output data. Output is only set on success, so a failed
        // or cancelled run reads as zeros.
        if (info.state.isFinished) {
            SmsScanProgress.from(info.outputData, isRunning = false)
        } else {
            // A queued or running work reads its latest progress, which stays empty until the
            // first setProgress call.
            SmsScanProgress.from(info.progress, isRunning = true)
        }
    }
