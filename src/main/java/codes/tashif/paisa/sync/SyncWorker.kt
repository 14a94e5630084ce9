package codes.tashif.paisa.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import codes.tashif.paisa.backup.BackupAuthException
import java.io.IOException

/**
 * Background sync entry point. Runs a sync via [SyncManager]. Triggered by
 * [SyncScheduling] on a periodic timer and after local changes.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
    private val syncManager: SyncManager,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Success rather than failure, so a disabled sync is neither retried nor treated as an
        // error.
        if (!SyncScheduling.isEnabled(applicationContext)) return Result.success()
        return try {
            syncManager.syncNow()
            Result.success()
        } catch (e: BackupAuthException) {
            // Retrying cannot resolve an auth or version error, so stop without backoff.
            Result.failure()
        } catch (e: SyncEngine.NewerVersionException) {
            Result.failure()
        } catch (e: IOException) {
            // Retries use the request's exponential backoff; attempts 0 to 4 retry, later ones
            // fail.
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }
}
