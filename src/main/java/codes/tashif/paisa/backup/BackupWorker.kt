/*
 * Runs one automatic cloud backup as a coroutine WorkManager job and turns the outcome into a work
 * result. doWork returns success without doing anything when no provider is set. Otherwise it
 * calls backupNow. A sign-in error fails the job at once and notifies the user. An I/O error is
 * retried until the attempt count reaches 3 and is then notified. notifyFailed posts one tappable
 * notification that opens MainActivity, and it creates the notification channel the first time it
 * is needed.
 */
package codes.tashif.paisa.backup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import codes.tashif.paisa.MainActivity
import codes.tashif.paisa.R
import java.io.IOException

/** Automatic cloud backup. Reports a failure the user can act on; I/O failures are retried first. */
class BackupWorker(context: Context, params: WorkerParameters, private val manager: BackupManager) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // With no provider chosen there is nothing to back up, so the run counts as success rather
        // than as a failure or a retry.
        if (manager.prefs.load().provider == BackupProvider.NONE) return Result.success()
        return try {
            manager.backupNow()
            Result.success()
        } catch (error: BackupAuthException) {
            notifyFailed(applicationContext, error.message ?: "Sign in again to keep backing up")
            Result.failure() // retrying cannot fix an expired sign-in
        } catch (error: IOException) {
            // runAttemptCount starts at 0, so runs 0, 1 and 2 return retry, and the fourth run
            // (count 3) gives up and shows the notification.
            if (runAttemptCount < 3) {
                Result.retry()
            } else {
                notifyFailed(applicationContext, error.message ?: "Backup failed")
                Result.failure()
            }
        }
    }

    private fun notifyFailed(context: Context, message: String) {
        // If the user has turned off notifications for the app, the method posts nothing and does
        // no channel setup.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, and this channel is created only when it
        // is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(CHANNEL_ID) == null
        ) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Backups", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Problems with automatic backups" },
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across failures.
        // SINGLE_TOP avoids stacking a second MainActivity on top of one that is already shown.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_paisa)
            .setContentTitle("Backup didn't run")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            // Because the ID is fixed, a later failure replaces the earlier notification instead
            // of adding another.
            manager.notify(NOTIFICATION_ID, notification)
        } catch (error: SecurityException) {
            // Notification access was revoked between the check and the post.
        }
    }

    companion object {
        private const val CHANNEL_ID = "backups"
        private const val NOTIFICATION_ID = 9301
    }
}
