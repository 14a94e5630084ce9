/*
 * Exercises AccountsViewModel against real repositories on a database built per test, reading
 * results from the view model's flows rather than from return values. setUp swaps Main for
 * Unconfined before the model is built, so coroutines it launches on Main start at once on the
 * calling thread. The await helper then blocks for up to five seconds for the first flow value
 * that meets a condition. tx inserts rows straight through the repository, so the model sees them
 * only through the flows it exposes. tearDown closes the database and restores Main.
 */
package codes.tashif.paisa.ui.accounts

import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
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
class AccountsViewModelTest {
    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val accounts = AccountRepository(db)
    private val transactions = TransactionRepository(db, accounts, DebtRepository(db))
    private val settings = SettingsRepository(db)
    private val navigator = AppNavigator()
    private val snackbar = SnackbarManager()
    /**
     * Built in setUp so Main is already replaced when the constructor runs.
     */
    private lateinit var model: AccountsViewModel

    @Before
    fun setUp() {
        // The view model's launches run straight through; the tests wait on its flows.
        Dispatchers.setMain(Dispatchers.Unconfined)
        model = AccountsViewModel(accounts, transactions, settings, navigator, snackbar, PrivacySession(settings))
    }

    @After
    fun tearDown() {
        db.close()
        Dispatchers.resetMain()
    }

    /**
     * On a StateFlow the current value is checked first, so a condition that already holds returns
     * at once; otherwise a timeout exception is thrown after 5 seconds.
     */
    private fun <T> Flow<T>.await(check: (T) -> Boolean): T = runBlocking { withTimeout(5_000) { first(check) } }

    /**
     * Waits until an account with that exact name is listed, then returns it.
     */
    private fun named(name: String) = model.accounts.await { list -> list.any { it.name == name } }.first { it.name == name }

    /**
     * Uses the first seeded category of the given type, so the database must hold one of each
     * type; returns the new row id as an Int.
     */
    private fun tx(accountId: Int, amount: Double, type: String, date: String, balanceAfter: Double? = null) = runBlocking {
        val category = db.categoryDao().getAllCategories().first().first { it.type == type }.id
        transactions.insertTransaction(
            Transaction(amount = amount, type = type, categoryId = category, accountId = accountId, transactionDate = date,
                createdAt = date, updatedAt = date, balanceAfter = balanceAfter),
        ).toInt()
    }

    @Test
    fun accountsTabAddsRenamesReordersAndFollowsTransactions() {
        model.addAccount(Account(name = "Salary", type = "Bank Account", openingBalance = 1000.0))
        model.addAccount(Account(name = "Wallet", type = "Wallet", openingBalance = 50.0))
        val salary = named("Salary")
        val wallet = named("Wallet")
        assertEquals(1000.0, salary.currentBalance, 0.001)

        // Moving 200 from the bank to the wallet is an expense on one and income on the other.
        val out = tx(salary.id, 200.0, "expense", "2026-01-05T10:00:00")
        tx(wallet.id, 200.0, "income", "2026-01-05T10:00:00")
        // The balances follow the transactions: 1000 - 200 = 800 on the bank and 50 + 200 = 250 on
        // the wallet.
        model.accounts.await { list -> list.any { it.id == salary.id && it.currentBalance == 800.0 } }
        model.accounts.await { list -> list.any { it.id == wallet.id && it.currentBalance == 250.0 } }
        // transactionsByAccount maps an account id to its transactions; only the expense belongs
        // to the bank account.
        assertEquals(listOf(out), model.transactionsByAccount.await { salary.id in it }[salary.id]!!.map { it.id })

        // The padded name is stored trimmed, which the exact-name lookup of "Main bank" below
        // confirms.
        model.renameAccount(salary, "  Main bank ")
        model.setDefaultAccount(wallet)
        model.updateAccountBalance(wallet, 300.0)
        model.accounts.await { list -> list.any { it.id == wallet.id && it.isDefault && it.currentBalance == 300.0 } }
        named("Main bank")
        // Setting a new default clears the old one, leaving exactly one default; the wallet's
        // balance of 300 replaces the 250 it had.
        assertEquals(1, model.accounts.value.count { it.isDefault })

        // Reversing the ids and waiting for that order shows that the list follows the saved
        // order.
        val ids = model.accounts.value.map { it.id }
        model.reorderAccounts(ids.reversed())
        model.accounts.await { list -> list.map { it.id } == ids.reversed() }

        // The id goes to the shared AppNavigator as the selected transaction.
        model.openTransaction(out)
        assertEquals(out, navigator.selectedTransactionId.value)

        // The cascade removes both the account and its key in transactionsByAccount, not just its
        // transactions.
        model.deleteAccountCascade(named("Main bank"))
        model.accounts.await { list -> list.none { it.id == salary.id } }
        model.transactionsByAccount.await { salary.id !in it }
    }

    @Test
    fun mergeMovesTransactionsAndAdoptsTheLatestReportedBalance() {
        model.addAccount(Account(name = "HDFC", type = "Bank Account", openingBalance = 100.0))
        model.addAccount(Account(name = "HDFC 1234", type = "Bank Account", openingBalance = 50.0))
        val target = named("HDFC")
        val source = named("HDFC 1234")
        tx(target.id, 30.0, "expense", "2026-01-01T09:00:00")
        // An SMS on the source told the balance after its last transaction.
        tx(source.id, 20.0, "income", "2026-01-02T09:00:00", balanceAfter = 500.0)

        model.mergeAccounts(target.id, listOf(source.id))
        val merged = model.accounts.await { list -> list.none { it.id == source.id } }.first { it.id == target.id }
        // The merged balance is 500, the balanceAfter of the source's latest transaction, not the
        // 100 - 30 + 50 + 20 = 140 that summing would give.
        assertEquals(500.0, merged.currentBalance, 0.001)
        val moved = model.transactionsByAccount.await { it[target.id]?.size == 2 }
        // Both transactions now sit under the target, and the source id has no entry at all.
        assertEquals(null, moved[source.id])
    }

    @Test
    fun autoMergeCollapsesOnlyTheSameBankCardAndType() {
        model.addAccount(Account(name = "Card", type = "Credit Card", bankName = "ADCB", accountLast4 = "4321"))
        model.addAccount(Account(name = "ADCB card", type = "Credit Card", bankName = "ADCB", accountLast4 = "4321"))
        model.addAccount(Account(name = "ADCB debit", type = "Debit Card", bankName = "ADCB", accountLast4 = "4321"))
        // Five accounts: the three added here plus two that the new database already holds.
        val before = model.accounts.await { it.size == 5 }
        // Drains three snackbar events before merging, so the next first() reads the merge
        // message.
        runBlocking { repeat(3) { snackbar.events.first() } }

        // Only the two Credit Cards share bank, last four digits and type; the Debit Card with the
        // same bank and digits stays because its type differs.
        model.autoMergeDuplicateAccounts()
        assertEquals("Merged 1 duplicate account", runBlocking { withTimeout(5_000) { snackbar.events.first() } }.message)
        val after = model.accounts.await { it.size == 4 }
        // The lower id of the two duplicates stays.
        val duplicate = before.filter { it.type == "Credit Card" }.maxOf { it.id }
        // The lower id survives, so the expected list is the old ids, in order, minus the higher
        // Credit Card id.
        assertEquals(before.map { it.id } - duplicate, after.map { it.id })

        // A second run has nothing left to merge and says so.
        model.autoMergeDuplicateAccounts()
        assertEquals("No duplicate accounts found", runBlocking { withTimeout(5_000) { snackbar.events.first() } }.message)
    }
}
