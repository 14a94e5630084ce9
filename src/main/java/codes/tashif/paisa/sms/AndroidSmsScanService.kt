/*
 * Connects the SMS scan interface to Android. Progress comes from a WorkManager flow, the
 * permission check goes through ContextCompat, and start and cancel calls go to SmsReaderWorker's
 * helpers.
 */
package codes.tashif.paisa.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import kotlinx.coroutines.flow.Flow

/**
 * Android [SmsScanService]. Observes scan progress through [WorkManager] and runs
 * the background scan by enqueueing the [SmsReaderWorker].
 */
class AndroidSmsScanService(
    private val context: Context,
    private val workManager: WorkManager,
) : SmsScanService {

    override fun scanProgress(): Flow<SmsScanProgress> = workManager.smsScanProgress()

    /**
     * Only reports the current grant and never asks the user for it.
     */
    override fun hasReadSmsPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
                PackageManager.PERMISSION_GRANTED

    override fun startScan(forceFull: Boolean) {
        SmsReaderWorker.enqueue(context, forceFull)
    }

    override fun startScanIfIdle() {
        // With KEEP, a scan that is already unfinished under the same unique name stays in place
        // and this request is dropped, so repeated calls don't restart a running scan.
        SmsReaderWorker.enqueue(context, forceFull = false, policy = ExistingWorkPolicy.KEEP)
    }

    override fun cancelScan() {
        SmsReaderWorker.cancel(context)
    }
}
