/*
 * Supplies the Android side of cloud backup: the version string, device name, which store to use
 * for a config, job scheduling and widget refresh after a restore. Rescheduling reloads the saved
 * settings, then sets the periodic backup job and the sync schedule, so the jobs follow what is
 * stored.
 */
package codes.tashif.paisa.backup

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import codes.tashif.paisa.sync.SyncScheduling
import codes.tashif.paisa.widget.PaisaWidgets

import java.util.concurrent.TimeUnit

/**
 * Platform half of [CloudPlatform]: the app version, store lookup, WorkManager
 * scheduling, and the widget refresh.
 */
class AndroidCloudPlatform(context: Context, private val prefs: BackupPrefs) : CloudPlatform {

    /**
     * The application context is kept so this object never holds an activity alive.
     */
    private val app = context.applicationContext

    override val appVersion: String = "1.7.3"

    override val deviceName: String get() = SyncScheduling.deviceName()

    override fun storeFor(config: BackupConfig): BackupStore? = when (config.provider) {
        BackupProvider.GOOGLE_DRIVE -> GoogleDriveAuth.store(app)
        // A Nextcloud provider with no saved account yields null, just as NONE does.
        BackupProvider.NEXTCLOUD -> config.nextcloud?.let { NextcloudStore(it) }
        BackupProvider.NONE -> null
    }

    override fun reschedule() {
        scheduleBackups(app, prefs.load())
        SyncScheduling.schedule(app)
    }

    override suspend fun onDataReplaced() {
        PaisaWidgets.refresh(app)
    }

    companion object {
        private const val PERIODIC_WORK = "paisa_backup_periodic"

        /**
         * Enqueue or cancel the periodic job to match [config]. No provider or a manual
         * frequency cancels it.
         */
        fun scheduleBackups(context: Context, config: BackupConfig) {
            val wm = WorkManager.getInstance(context)
            // With no provider or a manual frequency, any queued job is cancelled and nothing new
            // is enqueued.
            if (config.provider == BackupProvider.NONE || config.frequency == BackupFrequency.MANUAL) {
                wm.cancelUniqueWork(PERIODIC_WORK)
                return
            }
            // Cellular use allows any connection; otherwise only unmetered networks qualify.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(
                    if (config.allowCellular) NetworkType.CONNECTED else NetworkType.UNMETERED
                )
                .setRequiresBatteryNotLow(true)
                .build()
            // The period is the frequency's day count, e.g. 7 days repeats weekly; failed runs
            // retry with exponential backoff starting at 30 minutes.
            val request = PeriodicWorkRequestBuilder<BackupWorker>(
                config.frequency.days.toLong(), TimeUnit.DAYS,
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()
            // UPDATE replaces the job's settings under the same unique name, so repeated calls
            // leave only one periodic job.
            wm.enqueueUniquePeriodicWork(
                PERIODIC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request,
            )
        }
    }
}
