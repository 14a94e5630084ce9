package codes.tashif.paisa.data

import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.data.sql.sqlRead
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// PaisaApplication starts Koin and sync; these tests need only a Context.
@Config(application = android.app.Application::class)
class DataLayerTest {
    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val accounts = AccountRepository(db)
    private val debts = DebtRepository(db)
    private val transactions = TransactionRepository(db, accounts, debts)

    @After
    fun close() = db.close()

    private suspend fun categoryId(name: String, type: String) =
        db.categoryDao().getAllCategories().first().first { it.name == name && it.type == type }.id

    @Test
    fun freshDatabaseOpensAtVersion14WithSeedRowsAndSyncTables() = runBlocking<Unit> {
        assertEquals(14, db.sqlRead { userVersion() })
        assertNotNull(db.settingsDao().getSettingsDirect())
        assertEquals(listOf(1, 2), accounts.allAccounts.first().map { it.id })
        assertTrue(categoryId("Other", "expense") > 0)
        // the sync triggers gave the seeded rows their natural ids
        assertEquals("acct:seed:cash", accounts.getAccountById(1)!!.syncId)
    }

    @Test
    fun transactionsMoveTheAccountBalance() = runBlocking<Unit> {
        val id = accounts.insertAccount(Account(name = "Wallet", type = "Wallet", openingBalance = 100.0)).toInt()
        assertEquals(100.0, accounts.getAccountById(id)!!.currentBalance, 0.001)

        val now = nowIso()
        val txId = transactions.insertTransaction(
            Transaction(amount = 30.0, type = "expense", categoryId = categoryId("Groceries", "expense"), accountId = id,
                transactionDate = now, createdAt = now, updatedAt = now),
        ).toInt()
        assertEquals(70.0, accounts.getAccountById(id)!!.currentBalance, 0.001)
        assertEquals("Groceries", transactions.allTransactions.first().single().categoryName)

        transactions.updateTransaction(transactions.getRawTransactionById(txId)!!.copy(amount = 50.0))
        assertEquals(50.0, accounts.getAccountById(id)!!.currentBalance, 0.001)

        transactions.deleteTransaction(txId)
        assertEquals(100.0, accounts.getAccountById(id)!!.currentBalance, 0.001)
        assertEquals(true, accounts.deleteAccount(accounts.getAccountById(id)!!))
    }
}
