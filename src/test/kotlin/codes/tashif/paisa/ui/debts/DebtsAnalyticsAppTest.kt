package codes.tashif.paisa.ui.debts

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import codes.tashif.paisa.PaisaAppRule
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The debts, bill-splitting and analytics jobs as a user does them in the app. */
@RunWith(RobolectricTestRunner::class)
// A phone 320dp wide: wider windows make Robolectric lay a dialog with a text field out again without end
// (robolectric/robolectric#8460), and the rename, category and settle dialogs have one.
@Config(qualifiers = "w320dp-h891dp")
class DebtsAnalyticsAppTest {
    @get:Rule
    val app = PaisaAppRule()

    /**
     * Clicks the button, chip or row that reads [text] (not a title of the same words) through its click action, so a
     * snackbar over it, or its place off screen, doesn't stop it.
     */
    private fun press(text: String) {
        val button = hasText(text) and hasClickAction()
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(button).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        app.compose.waitForIdle()
    }

    /** The Debts tab, which a fresh install lists under More. */
    private fun openDebts() {
        app.onboard()
        app.click("More")
        press("Debts")
        app.waitFor("Nobody owes anything")
    }

    private fun balances() = runBlocking { app.get<DebtRepository>().debtPeople.first() }
        .associate { it.person.name to it.balance }

    @Test
    fun personEntriesAndSettlingUp() {
        openDebts()
        app.tapIcon("Add person")
        app.type("Name", "Asha")
        app.type("Starting amount", "500")
        press("Add")
        app.waitFor("₹500.00")

        press("Asha")
        app.waitFor("Asha owes you")
        press("You owe them")
        app.type("Amount", "120")
        press("Add")
        app.waitFor("₹380.00")

        app.tapIcon("Settle up")
        press("Settle")
        app.waitFor("You're even")
        assertEquals(mapOf("Asha" to 0.0), balances())
    }

    @Test
    fun billSplitThreeWaysAddsEachShare() {
        openDebts()
        press("Split a bill")
        app.type("How much was it?", "90")
        app.type("Type a name to add", "Asha")
        press("Add \"Asha\"")
        app.type("Type a name to add", "Ravi")
        press("Add \"Ravi\"")
        app.waitFor("Ravi owes")
        press("Save")

        app.waitFor("₹60.00")
        app.waitFor("₹30.00")
        assertEquals(mapOf("Asha" to 30.0, "Ravi" to 30.0), balances())
    }

    /** Noon on day [day] of the month [monthsBack] months before this one. */
    private fun day(monthsBack: Int, day: Int) = PaisaCalendar.getInstance().apply {
        set(PaisaCalendar.DAY_OF_MONTH, 1)
        add(PaisaCalendar.MONTH, -monthsBack)
        set(PaisaCalendar.DAY_OF_MONTH, day)
        set(PaisaCalendar.HOUR_OF_DAY, 12)
    }.timeInMillis

    private fun date(monthsBack: Int, day: Int) = formatDate(day(monthsBack, day), "yyyy-MM-dd'T'HH:mm:ss")
    private fun month(monthsBack: Int) = formatDate(day(monthsBack, 1), "MMMM yyyy")

    @Test
    fun analyticsFiguresFollowThePeriod() {
        app.onboard()
        runBlocking {
            val categories = app.get<CategoryRepository>().allCategories.first()
            val transactions = app.get<TransactionRepository>()
            suspend fun expense(amount: Double, category: String, date: String) = transactions.insertTransaction(
                Transaction(amount = amount, type = "expense", categoryId = categories.first { it.name == category }.id,
                    accountId = 1, transactionDate = date, createdAt = date, updatedAt = date),
            )
            expense(40.0, "Groceries", date(0, 1))
            expense(25.0, "Groceries", date(0, 2))
            expense(10.0, "Transport", date(0, 2))
            expense(70.0, "Fuel", date(1, 15))
        }
        app.click("Analytics")
        app.waitFor(month(0))
        app.waitFor("₹75.00")
        app.waitFor("₹65", substring = false)
        app.waitFor("Groceries")

        app.tapIcon("Previous")
        app.waitFor(month(1))
        app.waitFor("₹70.00")
        app.waitFor("Fuel")
        assertFalse(app.shows("Groceries"))
    }
}
