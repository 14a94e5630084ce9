/*
 * Exercises DebtsViewModel and the bill-split calculators against a database built fresh per test.
 * View-model calls launch work that finishes on the main looper and Room's threads, so each call
 * is followed by awaitThat, which idles the Robolectric main looper and polls a check. Balances
 * and people are read straight from DebtRepository.debtPeople rather than through the model. The
 * last test calls the SplitPlan compute functions directly and uses no database.
 */
package codes.tashif.paisa.ui.debts

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.DebtShare
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.ui.debts.split.SplitMode
import codes.tashif.paisa.ui.debts.split.SplitPerson
import codes.tashif.paisa.ui.debts.split.SplitPlan
import codes.tashif.paisa.ui.debts.split.SplitProblem
import codes.tashif.paisa.ui.debts.split.BillItem
import codes.tashif.paisa.ui.debts.split.billEntries
import codes.tashif.paisa.ui.debts.split.compute
import codes.tashif.paisa.ui.debts.split.computeBill
import codes.tashif.paisa.ui.format.debtTotals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DebtsJobsTest {
    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    /**
     * Shared by the view model and the test's own reads and writes, so both see the same rows.
     */
    private val debts = DebtRepository(db)
    /**
     * Kept so the test can read which transaction the model asks to open.
     */
    private val navigator = AppNavigator()
    private val vm = DebtsViewModel(debts, SettingsRepository(db), navigator, SnackbarManager())

    @After
    fun close() = db.close()

    /** The view model's work runs on the main looper and Room's threads: run both until [check] holds. */
    private fun awaitThat(check: suspend () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep, so about 5 s plus the checks' own time before the
        // test fails.
        repeat(500) {
            // Runs every task queued on the main looper, which is where the view model's launched
            // work resumes under Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            if (runBlocking { check() }) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Takes the first emission, which is the current list of people with their balances.
     */
    private fun people() = runBlocking { debts.debtPeople.first() }
    /**
     * single throws if the name is missing or appears more than once.
     */
    private fun balanceOf(name: String) = people().single { it.person.name == name }.balance

    @Test
    fun peopleEntriesEditRenameDeleteAndLinkedTransaction() {
        // Keeps a collector on openDebtEntries for the whole test, so its value is read from a
        // live flow.
        vm.viewModelScope.launch { vm.openDebtEntries.collect {} }
        // A positive starting amount means the person owes you and a negative one means you owe
        // them; debtTotals below reads the two signs into separate sums.
        vm.addDebtPerson("Asha", 500.0)
        vm.addDebtPerson("Ravi", -200.0)
        awaitThat { people().size == 2 }
        val asha = people().single { it.person.name == "Asha" }.person

        vm.openDebtPerson(asha.id)
        // Worked numbers: 500 − 120 = 380 for Asha, and the totals pair is 380 owed to you against
        // Ravi's 200 that you owe.
        vm.addDebtEntry(asha.id, -120.0, "paid back")
        awaitThat { vm.openDebtEntries.value.size == 2 }
        assertEquals(380.0, balanceOf("Asha"), 0.001)
        assertEquals(380.0 to 200.0, debtTotals(people()))

        val paidBack = vm.openDebtEntries.value.single { it.note == "paid back" }
        // Changing the entry to −100 brings Asha to 500 − 100 = 400.
        vm.updateDebtEntry(paidBack.id, -100.0, "paid back", paidBack.entryDate)
        awaitThat { balanceOf("Asha") == 400.0 }

        val ravi = people().single { it.person.name == "Ravi" }.person
        // Checked below under the trimmed name "Ravi K".
        vm.renameDebtPerson(ravi, "  Ravi K ")
        awaitThat { people().any { it.person.name == "Ravi K" } }

        vm.deleteDebtEntry(vm.openDebtEntries.value.first().id)
        awaitThat { vm.openDebtEntries.value.size == 1 }
        // Deleting the person whose entries are open also clears openDebtPersonId.
        vm.deleteDebtPerson(asha)
        awaitThat { people().map { it.person.name } == listOf("Ravi K") }
        assertNull(vm.openDebtPersonId.value)

        // An entry that came from a transaction split opens that transaction.
        val transactions = TransactionRepository(db, AccountRepository(db), debts)
        // Inserts an expense, then saves a 30 share of it on Ravi, which adds an entry linked to
        // the transaction.
        val txId = runBlocking {
            val categoryId = db.categoryDao().getAllCategories().first().first { it.type == "expense" }.id
            val now = nowIso()
            transactions.insertTransaction(
                Transaction(amount = 90.0, type = "expense", categoryId = categoryId, accountId = 1,
                    transactionDate = now, createdAt = now, updatedAt = now, merchantName = "Cafe"),
            ).toInt().also { debts.saveTransactionSplit(it, listOf(DebtShare(ravi.id, null, 30.0))) }
        }
        // The split entry is the only one of Ravi's that carries a transactionSyncId.
        val linked = runBlocking { debts.debtEntries(ravi.id).first() }.single { it.transactionSyncId != null }
        vm.openLinkedTransaction(linked.transactionSyncId!!)
        // The model resolves the sync id to the transaction and selects it through the navigator.
        awaitThat { navigator.selectedTransactionId.value == txId }
    }

    @Test
    fun billSplitThreeWaysRecordsEachShare() {
        vm.addDebtPerson("Asha", 0.0)
        awaitThat { people().size == 1 }
        val asha = people().single().person
        // Two people and you share 100: the odd paisa goes to the first person.
        val plan = SplitPlan(people = listOf(SplitPerson(asha.id, asha.name), SplitPerson(null, "Omar")))
        // Worked numbers: 100 / 3 = 33.333…, so in whole paise the shares come out as 33.34 for
        // Asha and 33.33 for Omar, with your share 33.33.
        val outcome = plan.compute(100.0)
        assertNull(outcome.problem)
        assertEquals(33.33, outcome.myShare, 0.0)

        // Passing null means you paid, so each share is owed to you. Omar has no id, so recording
        // the split creates him, which is why two people are expected.
        vm.recordBillSplit(outcome.billEntries(null), "Dinner", nowIso())
        awaitThat { people().size == 2 }
        assertEquals(33.34, balanceOf("Asha"), 0.001)
        assertEquals(33.33, balanceOf("Omar"), 0.001)
        // 33.34 + 33.33 = 66.67 owed to you in total.
        assertEquals(66.67, debtTotals(people()).first, 0.001)
    }

    @Test
    fun splitRulesRemaindersPercentItemsAndPayer() {
        val a = SplitPerson(1, "Asha")
        val b = SplitPerson(2, "Ravi")
        // includeMe = false leaves you out of the split, so only Asha and Ravi take shares.
        val two = SplitPlan(people = listOf(a, b), includeMe = false)

        // Equal: 100 over three people without you is 33.34 / 33.33 / 33.33, nothing left.
        val three = two.copy(people = listOf(a, b, SplitPerson(3, "Omar"))).compute(100.0)
        assertEquals(listOf(33.34, 33.33, 33.33), three.shares.map { it.amount })
        assertEquals(0.0, three.left, 0.0)

        // Percent: 50% and 25% of 200 assign 100 and 50 and leave 50 on nobody.
        val percent = two.copy(mode = SplitMode.PERCENT, percentText = mapOf(a.key to "50", b.key to "25")).compute(200.0)
        assertEquals(listOf(100.0, 50.0), percent.shares.map { it.amount })
        assertEquals(50.0, percent.left, 0.001)
        // Percent of 100 thirds: whole paise that add up to the total.
        val thirds = two.copy(includeMe = true, mode = SplitMode.PERCENT,
            percentText = mapOf(a.key to "33.34", b.key to "33.33", SplitPlan.ME_KEY to "33.33")).compute(10.0)
        assertEquals(10.0, thirds.shares.sumOf { it.amount } + thirds.myShare, 1e-9)
        assertEquals(0.0, thirds.left, 0.0)

        // Custom amounts over the total are refused.
        assertEquals(SplitProblem.OVER_TOTAL,
            two.copy(mode = SplitMode.CUSTOM, customText = mapOf(a.key to "80", b.key to "30")).compute(100.0).problem)

        // Items: a shared line splits evenly; tax above the lines follows the same shares.
        val items = two.copy(mode = SplitMode.ITEMS, items = listOf(
            BillItem("Pizza", "60", setOf(a.key, b.key)), BillItem("Tea", "20", setOf(b.key)),
        )).compute(88.0)
        // Worked numbers: Pizza 60 splits 30/30 and Tea 20 goes to Ravi, giving 30 and 50 out of
        // 80 of lines. The 88 total scales both by 1.1, giving 33 and 55.
        assertEquals(listOf(33.0, 55.0), items.shares.map { it.amount })

        // Someone else paid: only your share becomes a debt, owed to the payer.
        val paidByAsha = two.copy(includeMe = true)
        // Three ways on 90 is 30 each. With Asha as payer, the one entry is your 30 owed to her,
        // stored as −30 on her id.
        val out = paidByAsha.computeBill(90.0, a)
        assertNull(out.problem)
        assertEquals(listOf(DebtShare(1, null, -30.0)), out.billEntries(a))
        // Without includeMe you hold no share to owe the payer, so the split is refused.
        assertEquals(SplitProblem.NEEDS_ME, two.computeBill(90.0, a).problem)
    }
}
