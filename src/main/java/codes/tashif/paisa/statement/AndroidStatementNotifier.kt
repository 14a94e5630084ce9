/*
 * Posts one Android notification when a statement import finishes or fails. notifyReady builds
 * "ready to review" text from the count, and notifyFailed shows the message as it is; both go
 * through post. post returns early when notifications are off. On Android O and up it creates the
 * channel the first time, then links the notification to the app's launcher activity. Every notice
 * uses the same fixed id, so a newer result replaces the one before it.
 */
package codes.tashif.paisa.statement

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import codes.tashif.paisa.R

/** Posts the statement-import notifications on their own channel, like the backup worker does. */
class AndroidStatementNotifier(private val context: Context) : StatementNotifier {

    /**
     * A count of 1 gets the singular wording. Any other count, 0 included, gets the plural: 0
     * gives "0 transactions are ready to review".
     */
    override fun notifyReady(count: Int) = post(
        "Statement ready",
        if (count == 1) "1 transaction is ready to review" else "$count transactions are ready to review",
    )

    override fun notifyFailed(message: String) = post("Couldn't read the statement", message)

    private fun post(title: String, text: String) {
        // Returning here means no channel is created and no notification is built while the user
        // has notifications turned off.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. The channel is created only when the lookup finds none,
        // so later calls reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Statement import", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "When a statement has been read" },
            )
        }
        // The app's launcher activity, brought to the front.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { intent ->
            PendingIntent.getActivity(
                context,
                0,
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // BigTextStyle lets a long failure message expand past one line. When the app has no
        // launch intent, open is null and tapping does nothing beyond dismissing the notification.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_paisa)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Swallowing the exception keeps a refused permission from breaking the caller's import
        // flow.
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS was refused.
        }
    }

    private companion object {
        const val CHANNEL_ID = "statement_import"
        /**
         * Ready and failed notices share this id, so whichever comes last is the only one shown.
         */
        const val NOTIFICATION_ID = 4102
    }
}
