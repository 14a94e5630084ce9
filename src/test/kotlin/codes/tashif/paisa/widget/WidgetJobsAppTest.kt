/*
 * Places home-screen widgets through Robolectric's app-widget shadow beside the app that
 * PaisaAppRule runs. The balance widget must show the total after an income is added through the
 * add sheet. A tap on the quick-action widget must start the main activity and, once delivered as
 * a new intent, open that sheet.
 */
package codes.tashif.paisa.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import codes.tashif.paisa.PaisaAppRule
import codes.tashif.paisa.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The widgets placed beside the running app, through Robolectric's app-widget shadow. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WidgetJobsAppTest {
    @get:Rule
    val app = PaisaAppRule()

    /**
     * Getters, so the activity is looked up only while a test runs, after the rule has launched
     * it.
     */
    private val context get() = app.compose.activity.applicationContext
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    @Test
    fun balanceWidgetShowsTheTotalAfterAnIncomeIsAdded() {
        placeWidget(context, BalanceWidget::class.java, 1)
        app.onboard()
        app.compose.onAllNodesWithContentDescription("Add transaction").onFirst().performClick()
        app.waitFor("Add expense")
        app.nodes("Income").onLast().performClick() // the sheet's tab, above Home's chip of that name
        // Typed 1234.5 must come out on the widget as ₹1,234.50: rupees by default, two decimals,
        // grouped thousands.
        app.type("Amount", "1234.5")
        app.click("Salary")
        app.click("Add income")
        // Waits for the sheet to close and the new row to show, so the refresh below reads the
        // saved income.
        app.compose.waitUntil(10_000) { !app.shows("Add income") && app.shows("Salary · Bank Account") }

        runBlocking { PaisaWidgets.refresh(context) }
        val amount = widgets.getViewFor(1).findViewById<TextView>(R.id.widget_balance_amount)!!
        assertEquals("₹1,234.50", amount.text.toString())
    }

    @Test
    fun quickActionTapOpensTheAddSheet() {
        app.onboard()
        placeWidget(context, QuickActionsWidget::class.java, 2).findViewById<View>(R.id.widget_action_add)!!.performClick()
        // Robolectric records the activity the widget's tap started; its intent is replayed below.
        val tap = shadowOf(app.compose.activity.application).nextStartedActivity
        assertEquals(MainActivityName, tap.component?.className)

        // The tap reaches the running activity as a new intent.
        app.compose.activityRule.scenario.onActivity {
            val launch = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap)
            // ActivityScenario knows its activity by the launch intent: put it back so the rule can close it.
            it.intent = launch
        }
        app.waitFor("Add expense")
        assertTrue(app.shows("Amount"))
    }

    private companion object {
        const val MainActivityName = "codes.tashif.paisa.MainActivity"
    }
}
