/*
 * Tests HomeViewModel and TransactionViewModel together on a database built fresh per test.
 * Transactions are written through tx and read back from home's flows, while account balances come
 * straight from AccountRepository. Both models share the same repositories and navigator. setUp
 * makes the main dispatcher unconfined so the models' launches run at once, and await blocks on a
 * flow for up to 5 s. tearDown cancels and joins both view-model scopes before it closes the
 * database and resets the main dispatcher.
 */
package codes.tashif.paisa.ui.home

import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.DebtShare
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.ui.transaction.TransactionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeTransactionsTest {
    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val accounts = AccountRepository(db)
    private val categories = CategoryRepository(db)
    private val debts = DebtRepository(db)
    private val transactions = TransactionRepository(db, accounts, debts)
    private val settings = SettingsRepository(db)
    private val navigator = AppNavigator()
    /**
     * Both are lateinit because they must be built after setMain in setUp, so that their scopes
     * use the unconfined dispatcher.
     */
    private lateinit var home: HomeViewModel
    private lateinit var tx: TransactionViewModel

    @Before
    fun setUp() {
        // The view models' launches run straight through; the tests wait on their flows.
        Dispatchers.setMain(Dispatchers.Unconfined)
        home = HomeViewModel(accounts, categories, transactions, debts, settings, navigator, PrivacySession(settings))
        tx = TransactionViewModel(accounts, categories, transactions, debts, settings, navigator, SnackbarManager())
    }

    @After
    fun tearDown() {
        // The view models' flows query on IO; the database closes once they have stopped, not under a query.
        runBlocking { listOf(home, tx).forEach { it.viewModelScope.coroutineContext.job.cancelAndJoin() } }
        db.close()
        Dispatchers.resetMain()
    }

    /**
     * Returns the first value that passes check, or throws TimeoutCancellationException after 5 s.
     */
    private fun <T> Flow<T>.await(check: (T) -> Boolean): T = runBlocking { withTimeout(5_000) { first(check) } }

    /**
     * Throws NoSuchElementException if no category has that name.
     */
    private fun category(name: String) = runBlocking { categories.allCategories.first().first { it.name == name } }.id

    /**
     * The !! fails the test at once if the account is missing.
     */
    private fun balance(accountId: Int) = runBlocking { accounts.getAccountById(accountId)!!.currentBalance }

    /**
     * Defaults to account 2. It returns the new row's id by waiting until home lists the merchant,
     * so merchant names must be unique within a test.
     */
    private fun add(amount: Double, type: String, category: String, merchant: String, accountId: Int = 2): Int {
        tx.addTransaction(amount, type, category(category), accountId, "", nowIso(), merchant)
        return home.transactions.await { rows -> rows.any { it.merchantName == merchant } }.first { it.merchantName == merchant }.id
    }

    @Test
    fun lastMonthsRangeHoldsNoneOfTodaysRows() {
        add(30.0, "expense", "Groceries", "Chaayos")
        home.filteredTransactions.await { it.size == 1 }
        // The row was added today, so the LAST_MONTH preset must show nothing, and clearing the
        // filters brings the one row back.
        home.setTxFilters(TxFilters(datePreset = DatePreset.LAST_MONTH))
        home.filteredTransactions.await { it.isEmpty() }
        home.clearTxFilters()
        home.filteredTransactions.await { it.size == 1 }
    }

    @Test
    fun oneTransactionIsEditedRecategorisedSplitAndDeleted() {
        val id = add(30.0, "expense", "Groceries", "Chaayos")
        // The balance starts at zero, so a 30 expense leaves −30 on account 2.
        assertEquals(-30.0, balance(2), 0.001)

        // Raising the amount from 30 to 45 moves the balance by the same 15, to −45.
        tx.saveTransactionEdits(id, "Chaayos", "masala chai", null, false, amount = 45.0)
        home.transactions.await { rows -> rows.any { it.id == id && it.amount == 45.0 } }
        assertEquals(-45.0, balance(2), 0.001)

        // rememberMerchant = true also saves one merchant rule for the new category.
        tx.updateTransactionCategory(id, category("Food & Dining"), rememberMerchant = true)
        home.transactions.await { rows -> rows.any { it.id == id && it.categoryName == "Food & Dining" } }
        val rule = categories.getAllMerchantMappings().await { it.isNotEmpty() }.single()
        assertEquals("Food & Dining", rule.categoryName)

        // A share with no person id but a name creates Asha, who then owes the 15.
        tx.saveTransactionSplit(id, listOf(DebtShare(null, "Asha", 15.0)))
        assertEquals(15.0, home.debtPeople.await { it.isNotEmpty() }.single().balance, 0.001)

        tx.deleteTransaction(id)
        home.transactions.await { it.isEmpty() }
        // Deleting the transaction restores the account to zero, and the next wait passes once no
        // person holds a balance.
        assertEquals(0.0, balance(2), 0.001)
        home.debtPeople.await { people -> people.all { it.balance == 0.0 } }
    }

    @Test
    fun bulkEditMovesAndDeletesEverySelectedRow() {
        val a = add(10.0, "expense", "Transport", "UBER *TRIP 1")
        val b = add(20.0, "expense", "Transport", "UBER *TRIP 2")
        val c = add(5.0, "expense", "Groceries", "Kirana")

        // Only a and c move to Shopping, while b stays in Transport.
        tx.setCategoryFor(listOf(a, c), category("Shopping"))
        home.transactions.await { rows -> rows.filter { it.id in setOf(a, c) }.all { it.categoryName == "Shopping" } }

        // Moving a and b to account 1 puts −(10 + 20) = −30 there, and account 2 keeps only c's
        // −5.
        tx.setAccountFor(listOf(a, b), 1, "Cash")
        home.transactions.await { rows -> rows.filter { it.id in setOf(a, b) }.all { it.accountId == 1 } }
        assertEquals(-30.0, balance(1), 0.001)
        assertEquals(-5.0, balance(2), 0.001)

        tx.deleteTransactions(listOf(a, b))
        // c is the only row left, and account 1 returns to zero once its two rows are gone.
        assertEquals(listOf(c), home.transactions.await { it.size == 1 }.map { it.id })
        assertEquals(0.0, balance(1), 0.001)
    }
}
