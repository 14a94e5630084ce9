package codes.tashif.paisa.sync

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import codes.tashif.paisa.backup.BackupProvider
import codes.tashif.paisa.backup.androidBackupPrefs
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.sql.sqlRead
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Wires the sync engine to WorkManager.
 *
 * - [schedule] keeps one periodic safety-net run (every hour, network required).
 * - [requestSoon] schedules a debounced sync a short while after a local change, so a
 *   burst of table writes produces one run rather than one per write.
 * - [watchLocalChanges] observes the Room invalidation tracker and triggers [requestSoon]
 *   whenever a watched table is written and changes are pending.
 *
 * Scheduling calls no-op when sync is off, so they are safe to make unconditionally.
 */
object SyncScheduling {
    /**
     * Unique names let WorkManager hold at most one periodic run and one debounced run at a time.
     */
    private const val PERIODIC_WORK = "paisa_sync_periodic"
    private const val SOON_WORK = "paisa_sync_soon"

    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Null means not yet read. Volatile so a clear from schedule is seen by the IO collector and
     * by workers on other threads.
     */
    @Volatile private var enabledCache: Boolean? = null

    /**
     * Whether sync is switched on and a backup provider is configured. Cached so the hot
     * [watchLocalChanges] path stays synchronous; [schedule] clears the cache so a backup
     * config change takes effect. When disabled nothing is scheduled, and the running
     * [SyncWorker] bails on its own too.
     */
    fun isEnabled(context: Context): Boolean {
        enabledCache?.let { return it }
        val prefs = androidBackupPrefs(context)
        return (prefs.syncEnabled() && prefs.load().provider != BackupProvider.NONE)
            .also { enabledCache = it }
    }

    fun invalidateCache() {
        enabledCache = null
    }

    /** Human-readable device label: capitalized manufacturer and model. */
    fun deviceName(): String {
        // Distinct drops the model when it equals the capitalized manufacturer, so the name is not
        // doubled.
        val parts = listOfNotNull(
            Build.MANUFACTURER?.replaceFirstChar { it.uppercase(Locale.ROOT) },
            Build.MODEL,
        ).distinct()
        // Falls back to a fixed label when both build fields are empty.
        return parts.joinToString(" ").ifBlank { "Android device" }
    }

    fun schedule(context: Context) {
        // Forces a fresh read of the prefs so a changed backup config is picked up here.
        enabledCache = null
        val workManager = WorkManager.getInstance(context)
        if (!isEnabled(context)) {
            // Also cancels a pending debounced run, so nothing fires after sync is turned off.
            workManager.cancelUniqueWork(PERIODIC_WORK)
            workManager.cancelUniqueWork(SOON_WORK)
            return
        }
        val request = PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
            .setConstraints(network)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.MINUTES)
            .build()
        // KEEP leaves an existing periodic request alone, so calling schedule again does not
        // restart the hourly timer.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun requestSoon(context: Context, delaySeconds: Long = 20) {
        if (!isEnabled(context)) return
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(network)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // REPLACE restarts the delay on every call: writes at 0s, 5s and 12s give one run no
        // earlier than 32s.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(SOON_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Observes every replicated table and queues a debounced sync when one is written.
     * Each new request replaces the pending one, so rapid bursts collapse into one run.
     */
    fun watchLocalChanges(context: Context) {
        val appContext = context.applicationContext
        val db = PaisaDatabase.get(appContext)
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            db.invalidationTracker
                .createFlow(*SyncSchema.TABLE_NAMES, emitInitialState = false)
                .collect {
                    // Skips only this emission; the collector keeps running.
                    if (!isEnabled(appContext)) return@collect
                    // Only wake the worker when real sync work is waiting, not on every write.
                    val pending = try {
                        sqlRead(db) { SyncEngine.hasPendingChanges(it) }
                    } catch (e: Exception) {
                        // A failed check counts as nothing pending; the periodic run remains the
                        // fallback.
                        false
                    }
                    if (pending) requestSoon(appContext)
                }
        }
    }
}
