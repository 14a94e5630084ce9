package codes.tashif.paisa.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import codes.tashif.paisa.R
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.ui.format.formatMoney
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The balance widget: the total balance; expanded, this month's income and expense. The eye hides
 * the amounts, the sync button reads the data again, a tap on the amount opens Home. The hidden
 * and expanded states are the widget's own, kept in SharedPreferences.
 */
class BalanceWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        refreshAsync(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_TOGGLE_HIDDEN -> toggle(context, KEY_HIDDEN)
            ACTION_TOGGLE_EXPANDED -> toggle(context, KEY_EXPANDED)
            ACTION_SYNC -> Unit
            else -> return super.onReceive(context, intent)
        }
        refreshAsync(context)
    }

    /** Reads the database off the broadcast, keeping the receiver alive until the views are sent. */
    private fun refreshAsync(context: Context) {
        val pending: PendingResult? = goAsync()
        MainScope().launch {
            try {
                PaisaWidgets.refresh(context)
            } finally {
                pending?.finish()
            }
        }
    }

    private fun toggle(context: Context, key: String) {
        val prefs = prefs(context)
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply()
    }

    companion object {
        private const val ACTION_TOGGLE_HIDDEN = "codes.tashif.paisa.widget.TOGGLE_HIDDEN"
        private const val ACTION_TOGGLE_EXPANDED = "codes.tashif.paisa.widget.TOGGLE_EXPANDED"
        private const val ACTION_SYNC = "codes.tashif.paisa.widget.SYNC"
        private const val KEY_HIDDEN = "balance_hidden"
        private const val KEY_EXPANDED = "balance_expanded"

        private fun prefs(context: Context) = context.getSharedPreferences("paisa_widgets", Context.MODE_PRIVATE)

        /** The views for the current data, as Home sums it. */
        internal suspend fun render(context: Context): RemoteViews {
            val db = PaisaDatabase.get(context)
            val accounts = AccountRepository(db).allAccounts.first()
            val currency = SettingsRepository(db).getSettings()?.currency ?: "₹"
            val monthKey = formatDate(nowMillis(), "yyyy-MM")
            val monthTx = db.transactionDao().getAllTransactions().first().filter { it.transactionDate.startsWith(monthKey) }
            // Credit cards are owed money, not balance: Home leaves them out of the total too.
            val total = accounts.filter { it.type != "Credit Card" }.sumOf { it.currentBalance }
            val income = monthTx.filter { it.type == "income" }.sumOf { it.amount }
            val expense = monthTx.filter { it.type == "expense" }.sumOf { it.amount }
            val hidden = prefs(context).getBoolean(KEY_HIDDEN, false)
            val expanded = prefs(context).getBoolean(KEY_EXPANDED, false)

            return RemoteViews(context.packageName, R.layout.widget_balance).apply {
                setTextViewText(R.id.widget_balance_amount, formatMoney(currency, total, hidden))
                setTextViewText(R.id.widget_income, formatMoney(currency, income, hidden))
                setTextViewText(R.id.widget_expense, formatMoney(currency, expense, hidden))
                setViewVisibility(R.id.widget_details, if (expanded) View.VISIBLE else View.GONE)
                setImageViewResource(
                    R.id.widget_toggle_hidden,
                    if (hidden) R.drawable.ic_widget_visibility_off else R.drawable.ic_widget_visibility,
                )
                setImageViewResource(
                    R.id.widget_toggle_expanded,
                    if (expanded) R.drawable.ic_widget_collapse else R.drawable.ic_widget_expand,
                )
                setOnClickPendingIntent(R.id.widget_toggle_hidden, broadcast(context, ACTION_TOGGLE_HIDDEN))
                setOnClickPendingIntent(R.id.widget_toggle_expanded, broadcast(context, ACTION_TOGGLE_EXPANDED))
                setOnClickPendingIntent(R.id.widget_sync, broadcast(context, ACTION_SYNC))
                setOnClickPendingIntent(R.id.widget_balance_amount, PaisaWidgets.openApp(context, "home"))
            }
        }

        private fun broadcast(context: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
            context, action.hashCode(), Intent(context, BalanceWidget::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
