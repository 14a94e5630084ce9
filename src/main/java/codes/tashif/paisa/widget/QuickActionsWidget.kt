package codes.tashif.paisa.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import codes.tashif.paisa.R

/** The quick-actions widget: add a transaction, AI, home and accounts, each opening the app there. */
class QuickActionsWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetManager.updateAppWidget(appWidgetIds, render(context))
    }

    companion object {
        private val ACTIONS = listOf(
            R.id.widget_action_add to "add_transaction",
            R.id.widget_action_ai to "ai_settings",
            R.id.widget_action_home to "home",
            R.id.widget_action_accounts to "accounts",
        )

        internal fun render(context: Context) = RemoteViews(context.packageName, R.layout.widget_quick_actions).apply {
            ACTIONS.forEach { (id, destination) -> setOnClickPendingIntent(id, PaisaWidgets.openApp(context, destination)) }
        }
    }
}
