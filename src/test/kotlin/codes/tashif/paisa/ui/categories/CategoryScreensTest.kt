/*
 * Tests CategoriesViewModel and MerchantMappingsScreen against a database built fresh per test.
 * Three cases are covered: adding a category, refusing to delete a category that has transactions,
 * and listing then deleting a merchant rule. The view-model tests run inside direct, which makes
 * the main dispatcher unconfined and blocks on the model's flows under a timeout. The screen test
 * renders through the compose rule instead. Because model is lazy, it binds to whichever main
 * dispatcher is set when it is first touched.
 */
package codes.tashif.paisa.ui.categories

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
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.PaisaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import codes.tashif.paisa.ui.RegisterComponentActivity
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp-mdpi")
class CategoryScreensTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The manifest has no bare ComponentActivity for the compose rule to start: register one first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val categories = CategoryRepository(db)
    /**
     * Shared with the model so tests can read the events it emits.
     */
    private val snackbar = SnackbarManager()
    // Made on first use, so it takes the main dispatcher its test sets.
    private val model by lazy { CategoriesViewModel(categories, snackbar) }

    @After
    fun close() = db.close()

    /**
     * Wraps content in the light blue theme every screen test here uses.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = compose.setContent {
        PaisaTheme(darkTheme = false, palette = PaisaPalette.BLUE, expressive = true, amoled = false, highContrast = false, content = content)
    }

    /**
     * Polls for up to 10 s until the text's presence equals present, so present = false waits for
     * the text to vanish.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Reads straight from the repository rather than the model, and returns null when no category
     * has that name.
     */
    private suspend fun stored(name: String) = categories.allCategories.first().firstOrNull { it.name == name }

    /** The view model's launches run straight through (off the main looper) while [block] waits on its flows. */
    private fun <T> direct(block: suspend () -> T): T {
        // Set before block runs, so the lazy model built inside it takes Unconfined. The finally
        // resets it even on failure or timeout, so the next test starts with the normal main
        // dispatcher.
        Dispatchers.setMain(Dispatchers.Unconfined)
        try {
            // withTimeout turns a flow that never emits a matching value into a
            // TimeoutCancellationException instead of a hung test.
            return runBlocking { withTimeout(10_000) { block() } }
        } finally {
            Dispatchers.resetMain()
        }
    }

    @Test
    fun newCategoryIsTrimmedAndGoesLast() = direct {
        // Waiting for a non-empty list skips an initial empty emission, so before counts the
        // seeded categories.
        val before = model.categories.first { it.isNotEmpty() }.size
        model.addCategory("  Coffee ", "expense", "#FFB3BA", "☕")
        // The lookup is by "Coffee" without spaces, so it only succeeds if the name was trimmed.
        val coffee = model.categories.first { list -> list.any { it.name == "Coffee" } }.first { it.name == "Coffee" }
        // The new row's orderIndex must equal the earlier count: with 20 categories before, the
        // new one gets 20.
        assertEquals(before, coffee.orderIndex)
    }

    @Test
    fun categoryInUseIsNotDeleted() = direct {
        // Inserts a transaction against Fuel, so the category is in use when the model tries to
        // delete it.
        val transactions = TransactionRepository(db, AccountRepository(db), DebtRepository(db))
        val fuel = stored("Fuel")!!
        val now = nowIso()
        transactions.insertTransaction(
            Transaction(amount = 5.0, type = "expense", categoryId = fuel.id, accountId = 1, transactionDate = now,
                createdAt = now, updatedAt = now),
        )
        model.deleteCategory(fuel)
        // first() takes the first snackbar event, which must be the refusal message.
        assertEquals("Fuel has transactions — reassign them first", snackbar.events.first().message)
        // The stored row still equals the one read before the attempt, so it was neither deleted
        // nor changed.
        assertEquals(fuel, stored("Fuel"))
    }

    @Test
    fun merchantRuleFromACategoryChangeIsListedAndDeleted() {
        // What a transaction's category change saves (TransactionViewModel.updateTransactionCategory).
        runBlocking { categories.saveMerchantMapping("Carrefour", "Groceries", "expense", true) }
        // This test touches model outside direct, so the model uses the normal main dispatcher and
        // the compose rule drives it.
        show { MerchantMappingsScreen(onClose = {}, viewModel = model) }
        waitFor("Carrefour")
        waitFor("Groceries · expense")
        compose.onNodeWithContentDescription("Delete mapping").performClick()
        // Deleting the only mapping shows the empty-state text, and the repository then confirms
        // that no mapping remains stored.
        waitFor("No rules yet")
        assertEquals(emptyList<Any>(), runBlocking { categories.getAllMerchantMappings().first() })
    }
}
