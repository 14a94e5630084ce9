package codes.tashif.paisa.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.R
import codes.tashif.paisa.ui.format.formatMoney
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Places a [provider] widget as [id] on the home screen and draws it as the app refreshes its widgets. */
internal fun placeWidget(context: Context, provider: Class<*>, id: Int): View {
    val widgets = shadowOf(AppWidgetManager.getInstance(context))
    widgets.bindAppWidgetId(id, ComponentName(context, provider))
    runBlocking { PaisaWidgets.refresh(context) }
    return widgets.getViewFor(id)
}

@RunWith(RobolectricTestRunner::class)
// PaisaApplication starts Koin and sync; the widgets need only a Context.
@Config(application = Application::class)
class PaisaWidgetsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun balanceWidgetsEyeHidesTheAmount() {
        placeWidget(app, BalanceWidget::class.java, 1)
        // The eye's tap is a broadcast to the widget, which flips its hidden state.
        widgets.getViewFor(1).findViewById<View>(R.id.widget_toggle_hidden)!!.performClick()
        BalanceWidget().onReceive(app, shadowOf(app).broadcastIntents.last())
        runBlocking { PaisaWidgets.refresh(app) }
        assertEquals(formatMoney("₹", 0.0, hidden = true),
            widgets.getViewFor(1).findViewById<TextView>(R.id.widget_balance_amount)!!.text.toString())
    }
}
