/*
 * Runs the whole app through PaisaAppRule on a 411dp phone and works Home as a user would.
 * Starting from onboarding, it adds transactions through the Add sheet, then searches, filters,
 * edits, recategorises, splits, deletes and bulk-renames them. Most checks read text on screen,
 * and the merchant rule is also checked in CategoryRepository. The shared add helper is the way in
 * for every test: it returns only once the sheet has closed and the merchant's row is shown.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import codes.tashif.paisa.PaisaAppRule
import codes.tashif.paisa.data.repository.CategoryRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home and the transaction sheets as a user works them, from a fresh install. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsAppTest {
    @get:Rule
    val app = PaisaAppRule()

    /** Through the shell's add button and the Add sheet; [type] is "expense" or "income". */
    private fun add(type: String, amount: String, merchant: String, category: String) {
        app.tapIcon("Add transaction")
        // The sheet opens on the expense tab, which this title confirms before any input.
        app.waitFor("Add expense")
        // Home's filter row has an "Income" chip too: the sheet's tab is the later one.
        if (type == "income") app.nodes("Income").onLast().performClick()
        app.type("Amount", amount)
        app.type("Merchant", merchant)
        app.click(category)
        app.click("Add $type")
        // Waits for both the sheet's button to go and the exact merchant text to appear, so the
        // next step doesn't act while the sheet is still open.
        app.compose.waitUntil(10_000) { !app.shows("Add $type") && app.shows(merchant, substring = false) }
    }

    @Test
    fun addedExpenseAndIncomeShowUnderTodayWithTheirTotals() {
        app.onboard()
        // Worked numbers: income 100 minus expense 30 gives 70, which shows both as the total
        // balance and as today's net.
        add("expense", "30", "Chaayos", "Groceries")
        add("income", "100", "Acme", "Salary")

        app.waitFor("Today", substring = false)
        // Shows the balances before the total is read.
        app.tapIcon("Show balances")
        app.waitFor("₹70.00", substring = false) // total balance
        assertTrue(app.shows("+₹70.00", substring = false)) // the day's net
        assertTrue(app.shows("−₹30.00", substring = false))
        assertTrue(app.shows("+₹100.00", substring = false))
    }

    @Test
    fun findsOneBySearchAndByFilterChip() {
        app.onboard()
        add("expense", "30", "Chaayos", "Groceries")
        add("income", "100", "Acme", "Salary")

        // Lower-case "chaay" still finds "Chaayos", and the count line then reads one transaction.
        app.type("Search transactions", "chaay")
        app.waitGone("Acme")
        assertTrue(app.shows("Chaayos", substring = false))
        assertTrue(app.shows("1 transaction", substring = false))

        // Clears the search first, so only the Income chip decides which rows remain.
        app.click("Clear all")
        app.click("Income")
        app.waitGone("Chaayos")
        assertTrue(app.shows("Acme", substring = false))
    }

    @Test
    fun oneTransactionIsEditedSplitAndDeleted() {
        app.onboard()
        add("expense", "30", "Chaayos", "Groceries")

        app.click("Chaayos")
        app.click("Edit")
        app.type("Amount", "45")
        app.click("Food & Dining")
        // Ticking this saves a merchant rule, and exactly one mapping is then expected in the
        // repository.
        app.click("Always use this category")
        app.click("Save")
        app.waitFor("−₹45.00", substring = false)
        assertTrue(app.shows("Food & Dining · Manual", substring = false))
        val rule = runBlocking { app.get<CategoryRepository>().getAllMerchantMappings().first() }.single()
        assertEquals("Food & Dining", rule.categoryName)

        app.click("Split with others")
        app.type("Type a name to add", "Asha")
        app.click("Add \"Asha\"")
        app.click("Save")
        // Splitting the 45 between you and Asha leaves her owing 22.50.
        app.waitFor("Asha owes", substring = false)
        assertTrue(app.shows("₹22.50", substring = false))

        // The toolbar icon and the confirm button are both called Delete, so the icon is tapped
        // and then the button is clicked.
        app.tapIcon("Delete")
        app.click("Delete")
        app.waitFor("No transactions yet")
        app.tapIcon("Show balances")
        // With the only transaction deleted, the total balance is back to zero.
        app.waitFor("₹0.00", substring = false)
    }

    @Test
    fun bulkRenameChangesEverySelectedRow() {
        app.onboard()
        add("expense", "10", "Trip 1", "Transport")
        add("expense", "20", "Trip 2", "Transport")

        // A long press starts selection, and the tap on Trip 2 adds it, giving two selected rows.
        app.nodes("Trip 1", substring = false).onFirst().performTouchInput { longClick() }
        app.click("Trip 2")
        app.waitFor("2 selected")
        app.waitGone("Transaction saved") // the snackbar sits over the bulk toolbar
        app.tapIcon("Rename")
        app.type("New name", "Uber")
        app.nodes("Rename 2", substring = false).onLast().performClick() // the button, below the title
        app.waitGone("Trip 1")
        app.waitGone("Trip 2")
        // Exactly two rows now carry the new name.
        assertEquals(2, app.nodes("Uber", substring = false).fetchSemanticsNodes().size)
    }
}
