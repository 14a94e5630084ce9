package codes.tashif.paisa.ui.categories

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryScreensTest {
    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val categories = CategoryRepository(db)
    private val snackbar = SnackbarManager()
    // Made on first use, so it takes the main dispatcher its test sets.
    private val model by lazy { CategoriesViewModel(categories, snackbar) }

    @After
    fun close() = db.close()

    private suspend fun stored(name: String) = categories.allCategories.first().firstOrNull { it.name == name }

    /** The view model's launches run straight through (off the main looper) while [block] waits on its flows. */
    private fun <T> direct(block: suspend () -> T): T {
        Dispatchers.setMain(Dispatchers.Unconfined)
        try {
            return runBlocking { withTimeout(10_000) { block() } }
        } finally {
            Dispatchers.resetMain()
        }
    }

    @Test
    fun newCategoryIsTrimmedAndGoesLast() = direct {
        val before = model.categories.first { it.isNotEmpty() }.size
        model.addCategory("  Coffee ", "expense", "#FFB3BA", "☕")
        val coffee = model.categories.first { list -> list.any { it.name == "Coffee" } }.first { it.name == "Coffee" }
        assertEquals(before, coffee.orderIndex)
    }

    @Test
    fun categoryInUseIsNotDeleted() = direct {
        val transactions = TransactionRepository(db, AccountRepository(db), DebtRepository(db))
        val fuel = stored("Fuel")!!
        val now = nowIso()
        transactions.insertTransaction(
            Transaction(amount = 5.0, type = "expense", categoryId = fuel.id, accountId = 1, transactionDate = now,
                createdAt = now, updatedAt = now),
        )
        model.deleteCategory(fuel)
        assertEquals("Fuel has transactions — reassign them first", snackbar.events.first().message)
        assertEquals(fuel, stored("Fuel"))
    }
}
