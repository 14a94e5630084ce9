package codes.tashif.paisa.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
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

@RunWith(RobolectricTestRunner::class)
// PaisaApplication starts Koin and sync; the widgets need only a Context.
@Config(application = Application::class)
class PaisaWidgetsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun place(provider: Class<*>, id: Int): View {
        widgets.bindAppWidgetId(id, ComponentName(app, provider))
        runBlocking { PaisaWidgets.refresh(app) }
        return widgets.getViewFor(id)
    }

    @Test
    fun balanceWidgetsEyeHidesTheAmount() {
        place(BalanceWidget::class.java, 1)
        // The eye's tap is a broadcast to the widget, which flips its hidden state.
        widgets.getViewFor(1).findViewById<View>(R.id.widget_toggle_hidden)!!.performClick()
        BalanceWidget().onReceive(app, shadowOf(app).broadcastIntents.last())
        runBlocking { PaisaWidgets.refresh(app) }
        assertEquals(formatMoney("₹", 0.0, hidden = true),
            widgets.getViewFor(1).findViewById<TextView>(R.id.widget_balance_amount)!!.text.toString())
    }
}
