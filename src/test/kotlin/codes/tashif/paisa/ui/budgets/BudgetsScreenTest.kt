/*
 * Drives BudgetsScreen against a database built fresh for each test. The test first inserts
 * expenses through TransactionRepository, then adds one category budget and one overall budget
 * through BudgetsViewModel, and only then shows the screen. It reads the progress text each budget
 * displays and checks which expenses count toward it. Finally it deletes one budget from the
 * screen and checks that the other budget stays.
 */
package codes.tashif.paisa.ui.budgets

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.BudgetRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.PaisaTheme
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import codes.tashif.paisa.ui.RegisterComponentActivity
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp-mdpi")
class BudgetsScreenTest {
    /**
     * Not annotated as a rule itself, because it runs inside the RuleChain below so the activity
     * registration wraps it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The manifest has no bare ComponentActivity for the compose rule to start: register one first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    /**
     * Each test instance gets its own database, and close() releases it after the test.
     */
    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val accounts = AccountRepository(db)
    private val transactions = TransactionRepository(db, accounts, DebtRepository(db))
    private val categories = CategoryRepository(db)

    @After
    fun close() = db.close()

    /**
     * Dates the expense at midnight-ish on day 1 of this month, or of the month monthsBack
     * earlier; setting day 1 before subtracting months means no month overflows, e.g. from 31
     * March one month back lands on 1 February, not in March. The category must exist as an
     * expense category, or first throws NoSuchElementException. Account 1 is used for every
     * expense.
     */
    private fun expense(amount: Double, category: String, monthsBack: Int = 0) = runBlocking {
        val cal = PaisaCalendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -monthsBack) }
        val date = formatDate(cal.timeInMillis, "yyyy-MM-dd'T'HH:mm:ss")
        val id = categories.allCategories.first().first { it.name == category && it.type == "expense" }.id
        transactions.insertTransaction(
            Transaction(amount = amount, type = "expense", categoryId = id, accountId = 1, transactionDate = date,
                createdAt = date, updatedAt = date),
        )
    }

    @Test
    fun budgetCountsThisMonthsExpensesOfItsCategoryAndDeletes() {
        // The model is built and the budgets added before setContent, so the screen's first reads
        // already see the seeded data.
        val model = BudgetsViewModel(BudgetRepository(db), categories, transactions, SettingsRepository(db), SnackbarManager())
        val groceries = runBlocking { categories.allCategories.first().first { it.name == "Groceries" }.id }
        // Worked numbers: this month holds Groceries 40 and Transport 25, and last month holds
        // Groceries 10, which neither budget should count.
        expense(40.0, "Groceries")
        expense(25.0, "Transport")
        expense(10.0, "Groceries", monthsBack = 1)
        // The padded name comes back as "Food" in the delete button's description below, so the
        // name is trimmed. A null category with a blank name makes the overall budget, which is
        // listed as "Overall spending".
        model.addBudget(groceries, 100.0, "  Food ")
        model.addBudget(null, 50.0, " ")

        compose.setContent {
            PaisaTheme(darkTheme = false, palette = PaisaPalette.BLUE, expressive = true, amoled = false, highContrast = false) {
                BudgetsScreen(model)
            }
        }
        // Groceries this month only; the overall budget counts every category this month, and is over.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("₹40.00 of ₹100.00").fetchSemanticsNodes().isNotEmpty() }
        // 40 + 25 = 65 against a limit of 50, and last month's 10 is left out.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("₹65.00 of ₹50.00").fetchSemanticsNodes().isNotEmpty() }
        // single() fails on zero or on several matches, so only the overall budget is shown as
        // over, by 65 − 50 = 15.
        compose.onAllNodesWithText("₹15.00 over").fetchSemanticsNodes().single()

        compose.onNodeWithContentDescription("Delete budget Food").performClick()
        // Once Food is deleted its progress text disappears, while the overall budget's label is
        // still shown exactly once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("₹40.00 of ₹100.00").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Overall spending").fetchSemanticsNodes().single()
    }
}
