package codes.tashif.paisa.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.R
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.ui.format.formatMoney
import kotlinx.coroutines.flow.first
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
    fun balanceWidgetShowsTheNewTotalAndItsEyeHidesIt() {
        place(BalanceWidget::class.java, 1)
        val db = PaisaDatabase.get(app)
        val accounts = AccountRepository(db)
        runBlocking {
            val salary = db.categoryDao().getAllCategories().first().first { it.name == "Salary" }.id
            val now = nowIso()
            TransactionRepository(db, accounts, DebtRepository(db)).insertTransaction(
                Transaction(amount = 1234.5, type = "income", categoryId = salary, accountId = 2,
                    transactionDate = now, createdAt = now, updatedAt = now),
            )
            PaisaWidgets.refresh(app)
        }
        val amount = widgets.getViewFor(1).findViewById<TextView>(R.id.widget_balance_amount)!!
        assertEquals(formatMoney("₹", 1234.5), amount.text.toString())

        // The eye's tap is a broadcast to the widget, which flips its hidden state.
        widgets.getViewFor(1).findViewById<View>(R.id.widget_toggle_hidden)!!.performClick()
        BalanceWidget().onReceive(app, shadowOf(app).broadcastIntents.last())
        runBlocking { PaisaWidgets.refresh(app) }
        assertEquals(formatMoney("₹", 1234.5, hidden = true),
            widgets.getViewFor(1).findViewById<TextView>(R.id.widget_balance_amount)!!.text.toString())
    }

    @Test
    fun quickActionTapOpensMainActivityAtItsDestination() {
        place(QuickActionsWidget::class.java, 2).findViewById<View>(R.id.widget_action_add)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("codes.tashif.paisa.MainActivity", started.component?.className)
        assertEquals("add_transaction", started.getStringExtra(PaisaWidgets.EXTRA_DESTINATION))
    }
}
