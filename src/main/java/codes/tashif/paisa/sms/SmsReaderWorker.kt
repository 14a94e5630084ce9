package codes.tashif.paisa.sms

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.platform.nowMillis

/**
 * Reads the SMS inbox from the last scan's watermark (or all of it) oldest first, hands each
 * message to the [SmsTransactionProcessor] and reports the counts as progress. A scan that runs
 * to the end moves the watermark to the time it started.
 */
class SmsReaderWorker(
    context: Context,
    params: WorkerParameters,
    private val processor: SmsTransactionProcessor,
    private val settingsRepository: SettingsRepository,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val startedAt = nowMillis()
        val forceFull = inputData.getBoolean(KEY_FORCE_FULL, false)
        val watermark = settingsRepository.getSettings()?.lastSmsScanAt ?: 0L
        // A scan of new messages looks a little before the watermark, for messages that arrive
        // late; the hash keeps them from being stored twice.
        val since = if (forceFull || watermark <= 0L) 0L else maxOf(0L, watermark - OVERLAP_MS)
        var progress = SmsScanProgress(isRunning = true)
        val cursor = applicationContext.contentResolver.query(
            INBOX, arrayOf("address", "body", "date"), "date >= ?", arrayOf(since.toString()), "date ASC",
        ) ?: return Result.failure()
        cursor.use {
            progress = progress.copy(total = it.count)
            setProgress(progress.toData())
            while (it.moveToNext()) {
                if (isStopped) return Result.failure()
                val sender = it.getString(0).orEmpty()
                val body = it.getString(1).orEmpty()
                progress = when (processor.process(sender, body, it.getLong(2))) {
                    SmsTransactionProcessor.Outcome.SAVED -> progress.copy(saved = progress.saved + 1)
                    SmsTransactionProcessor.Outcome.DUPLICATE -> progress.copy(duplicates = progress.duplicates + 1)
                    SmsTransactionProcessor.Outcome.UNRECOGNIZED -> progress.copy(unrecognized = progress.unrecognized + 1)
                    SmsTransactionProcessor.Outcome.SKIPPED -> progress
                }.let { p -> p.copy(processed = p.processed + 1) }
                setProgress(progress.toData())
            }
        }
        settingsRepository.update { it.copy(lastSmsScanAt = startedAt) }
        return Result.success(progress.toData())
    }

    companion object {
        const val WORK_NAME = "sms_scan"
        private const val KEY_FORCE_FULL = "force_full"
        private const val OVERLAP_MS = 3L * 24 * 60 * 60 * 1000
        private val INBOX: Uri = Uri.parse("content://sms/inbox")

        fun enqueue(context: Context, forceFull: Boolean, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
            val request = OneTimeWorkRequestBuilder<SmsReaderWorker>()
                .setInputData(workDataOf(KEY_FORCE_FULL to forceFull))
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
