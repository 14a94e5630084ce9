package codes.tashif.paisa.ui.accounts

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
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

/** The accounts, budgets and categories jobs as a user does them in the app. */
@RunWith(RobolectricTestRunner::class)
// A phone 320dp wide: wider windows make Robolectric lay a dialog with a text field out again without end
// (robolectric/robolectric#8460), and the rename, category and settle dialogs have one.
@Config(qualifiers = "w320dp-h891dp")
class AccountsBudgetsCategoriesAppTest {
    @get:Rule
    val app = PaisaAppRule()

    /**
     * Clicks the button, chip or row that reads [text] (not a title of the same words) through its click action, so a
     * snackbar over it, or its place off screen, doesn't stop it.
     */
    private fun press(text: String) {
        val button = hasText(text) and hasClickAction() and !hasSetTextAction()
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(button).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        app.compose.waitForIdle()
    }

    /** Adds an expense through Home's add sheet. */
    private fun addExpense(amount: String, category: String) {
        app.click("Home")
        app.tapIcon("Add transaction")
        app.type("Amount", amount)
        press(category)
        press("Add expense")
        app.compose.waitUntil(10_000) { !app.shows("Add expense") }
    }

    @Test
    fun accountIsAddedRenamedUpdatedAndMergedWithCash() {
        app.onboard()
        app.click("Accounts")
        app.tapIcon("Add account")
        app.type("Name", "Savings")
        app.type("Current balance", "1500")
        press("Add account")
        app.waitFor("₹1,500.00")

        app.tapIcon("List view")
        press("Savings")
        press("Rename")
        app.type("Name", "Rainy day")
        press("Save")
        app.waitFor("Rainy day", substring = false)

        press("Rainy day")
        press("Update balance")
        app.type("Current balance", "2000")
        press("Update")
        app.waitFor("₹2,000.00")
        app.waitGone("₹1,500.00")

        // merge Cash into it: long-press starts the selection, a tap adds to it
        app.compose.onAllNodes(hasText("Rainy day") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        press("Cash")
        app.tapIcon("Merge 2 accounts")
        press("Merge")
        app.waitGone("Cash")
        assertTrue(app.shows("Rainy day", substring = false))
    }

    @Test
    fun monthlyBudgetCountsAnExpenseInItsCategory() {
        app.onboard()
        app.click("Budgets")
        app.tapIcon("Add budget")
        press("Groceries")
        app.type("Monthly limit", "100")
        press("Add budget")
        app.waitFor("₹0.00 of ₹100.00")

        addExpense("40", "Groceries")
        addExpense("25", "Transport")
        app.click("Budgets")
        app.waitFor("₹40.00 of ₹100.00")
        app.waitFor("₹60.00 left")
    }

    @Test
    fun categoryIsAddedEditedAndDeleted() {
        app.onboard()
        app.click("More")
        press("Categories")
        app.tapIcon("Add category")
        app.type("Name", "Coffee")
        app.type("Emoji", "☕")
        press("Save")
        val categories = app.get<CategoryRepository>()
        app.compose.waitUntil(10_000) { runBlocking { categories.allCategories.first() }.any { it.name == "Coffee" } }
        assertEquals("☕", runBlocking { categories.allCategories.first() }.single { it.name == "Coffee" }.icon)

        press("Coffee")
        app.type("Name", "Cafe")
        press("Save")
        press("Cafe")
        press("Delete category")
        app.waitGone("Cafe")
        assertEquals(emptyList<Any>(), runBlocking { categories.allCategories.first() }.filter { it.name in setOf("Coffee", "Cafe") })
    }
}
