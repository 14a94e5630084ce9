package codes.tashif.paisa.data

import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.data.demo.DemoData
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.BudgetRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtShare
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.data.sql.sqlRead
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private val categories = CategoryRepository(db)

    private fun expense(amount: Double, accountId: Int, categoryId: Int, hash: String? = null, date: String = nowIso()) =
        Transaction(amount = amount, type = "expense", categoryId = categoryId, accountId = accountId,
            transactionDate = date, createdAt = date, updatedAt = date, transactionHash = hash)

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

    @Test
    fun smsTransactionsAreStoredOnceAndAnchorTheReportedBalance() = runBlocking<Unit> {
        val food = categoryId("Food & Dining", "expense")
        val sms = expense(40.0, 2, food, hash = "h1", date = "2026-01-10T10:00:00")
        assertTrue(transactions.insertSmsTransaction(sms, absoluteBalance = 960.0) > 0)
        assertEquals(-1L, transactions.insertSmsTransaction(sms, absoluteBalance = 960.0))
        assertEquals(960.0, accounts.getAccountById(2)!!.currentBalance, 0.001)

        // a hashed transaction is kept as deleted, so the same SMS is not imported again
        val id = transactions.getTransactionByHash("h1")!!.id
        transactions.deleteTransaction(id)
        assertTrue(transactions.getRawTransactionById(id)!!.isDeleted)
        assertTrue(transactions.allTransactions.first().isEmpty())
    }

    @Test
    fun dueRecurringRuleCatchesUpAndAdvances() = runBlocking<Unit> {
        val twoMonthsAgo = PaisaCalendar.getInstance().apply { add(Calendar.MONTH, -2) }.timeInMillis
        val ruleId = transactions.insertRecurringTransaction(
            RecurringTransaction(amount = 10.0, type = "expense", categoryId = categoryId("Subscriptions", "expense"),
                accountId = 1, note = "Music", frequency = "monthly", nextExecutionDate = formatDate(twoMonthsAgo, "yyyy-MM-dd")),
        ).toInt()

        transactions.processRecurringTransactions()
        transactions.processRecurringTransactions()

        assertEquals(3, transactions.allTransactions.first().count { it.note == "[Recurring] Music" })
        assertEquals(-30.0, accounts.getAccountById(1)!!.currentBalance, 0.001)
        val next = db.recurringTransactionDao().getRecurringTransactionById(ruleId)!!.nextExecutionDate
        assertTrue(next > formatDate(System.currentTimeMillis(), "yyyy-MM-dd"))
    }

    @Test
    fun debtsSettleAndSplitsFollowTheirTransaction() = runBlocking<Unit> {
        val asha = debts.addDebtPerson("Asha", 200.0)
        debts.settleDebt(asha)
        assertEquals(0.0, debts.debtPeople.first().single().balance, 0.001)

        val txId = transactions.insertTransaction(expense(90.0, 1, categoryId("Food & Dining", "expense"))).toInt()
        debts.saveTransactionSplit(txId, listOf(DebtShare(asha, null, 30.0), DebtShare(null, "Omar", 30.0)))
        transactions.updateTransaction(transactions.getRawTransactionById(txId)!!.copy(amount = 180.0))
        assertEquals(listOf(60.0, 60.0), debts.debtPeople.first().map { it.balance })

        transactions.deleteTransaction(txId)
        assertEquals(listOf(0.0, 0.0), debts.debtPeople.first().map { it.balance })
    }

    @Test
    fun categoriesBudgetsAndMerchantRules() = runBlocking<Unit> {
        val food = categoryId("Food & Dining", "expense")
        categories.saveMerchantMapping("Swiggy", "Groceries", "expense", isKeyword = true)
        categories.saveMerchantMapping("swiggy", "Food & Dining", "expense", isKeyword = true)
        assertEquals("Food & Dining", categories.resolveCategoryName("SWIGGY order 4411", "expense"))
        assertEquals(1, categories.getAllMerchantMappings().first().size)
        assertEquals("Other", categories.canonicalizeCategoryName("others", "expense"))

        transactions.insertTransaction(expense(5.0, 1, food))
        assertFalse(categories.deleteCategory(categories.getCategoryById(food)!!))

        val budgets = BudgetRepository(db)
        budgets.insertBudget(Budget(categoryId = food, budgetAmount = 500.0, month = 1, year = 2026))
        budgets.deleteBudget(budgets.getAllBudgets().first().single())
        assertTrue(budgets.getAllBudgets().first().isEmpty())
    }

    @Test
    fun unrecognizedSmsIsKeptOnceUntilReviewed() = runBlocking<Unit> {
        val inbox = SmsInboxRepository(db)
        val sms = UnrecognizedSms(sender = "VK-HDFC", body = "Hello", bodyHash = "b1", timestamp = 5, createdAt = nowIso())
        inbox.insertUnrecognizedSms(sms)
        assertEquals(-1L, inbox.insertUnrecognizedSms(sms))
        assertEquals(1, inbox.pendingUnrecognizedCount.first())
        assertEquals(1, inbox.markAllUnrecognizedReviewed())
        assertEquals(0, inbox.pendingUnrecognizedCount.first())
    }

    @Test
    fun demoDataSeedsOntoTheStartingRows() = runBlocking<Unit> {
        assertTrue(DemoData.isEmpty(db))
        DemoData.seed(db)
        assertFalse(DemoData.isEmpty(db))
        val hdfc = accounts.getAccountById(2)!!
        assertEquals("HDFC Savings", hdfc.name)
        val net = transactions.allTransactions.first().filter { it.accountId == 2 }
            .sumOf { if (it.type == "income") it.amount else -it.amount }
        assertEquals(86500.0 + net, hdfc.currentBalance, 0.01)
    }
}
