/*
 * Checks the Analytics figures and period navigation of AnalyticsViewModel against real
 * repositories. One test inserts rows in this month and the last, keeps vm.transactions collected,
 * and waits by idling the main looper. It then rebuilds totals, per-category sums and per-day sums
 * from the view model's period, offset and custom range, as figures() does. The other test drives
 * shiftAnalytics, setAnalyticsPeriod and setAnalyticsCustomRange and reads only the state flows.
 * figures() reads the state at call time, so each call reflects the latest shift or period change.
 */
package codes.tashif.paisa.ui.analytics

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AnalyticsJobsTest {
    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val settings = SettingsRepository(db)
    private val accounts = AccountRepository(db)
    private val transactions = TransactionRepository(db, accounts, DebtRepository(db))
    private val vm = AnalyticsViewModel(transactions, settings, PrivacySession(settings), AppNavigator())

    @After
    fun close() = db.close()

    /**
     * Tries up to 500 rounds, about five seconds with the 10 ms sleeps. Each round runs what is
     * queued on the main looper, so work posted there can finish before the check.
     */
    private fun awaitThat(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Day [day] of the month [monthsBack] months before this one, at noon. */
    private fun date(monthsBack: Int, day: Int): String {
        // Going to day 1 before stepping back means the month step starts from a day every month
        // has. Then the wanted day is set at noon, so monthsBack = 1 and day = 15 gives the 15th
        // of last month at 12:00:00.
        val c = PaisaCalendar.getInstance()
        c.set(PaisaCalendar.DAY_OF_MONTH, 1)
        c.add(PaisaCalendar.MONTH, -monthsBack)
        c.set(PaisaCalendar.DAY_OF_MONTH, day)
        c.set(PaisaCalendar.HOUR_OF_DAY, 12)
        return formatDate(c.timeInMillis, "yyyy-MM-dd'T'HH:mm:ss")
    }

    /** What the Analytics tab shows for the view model's current window. */
    private fun figures(): Triple<Pair<Double, Double>, Map<String, Double>, List<Double>> {
        // The Period is made from the three state values, and rows are kept when their date falls
        // inside it.
        val period = Period(vm.analyticsPeriod.value, vm.analyticsOffset.value, vm.analyticsCustom.value)
        val inRange = vm.transactions.value.filter { period.contains(it.transactionDate) }
        val expenses = inRange.filter { it.type == "expense" }
        // One sum per bucket, with empty buckets giving 0.0; in a month window the buckets are
        // days, as the indexes below show.
        val perDay = period.buckets.map { b -> expenses.filter { b.contains(it.transactionDate) }.sumOf { it.amount } }
        return Triple(
            inRange.filter { it.type == "income" }.sumOf { it.amount } to expenses.sumOf { it.amount },
            categoryRanks(expenses).associate { it.label to it.amount },
            perDay,
        )
    }

    @Test
    fun monthFiguresFollowThePeriod() {
        runBlocking {
            val categories = db.categoryDao().getAllCategories().first()
            fun id(name: String, type: String) = categories.first { it.name == name && it.type == type }.id
            suspend fun tx(amount: Double, type: String, category: Int, date: String) = transactions.insertTransaction(
                Transaction(amount = amount, type = type, categoryId = category, accountId = 1,
                    transactionDate = date, createdAt = date, updatedAt = date),
            )
            // This month: expenses of 40 on day 1 and of 25 and 10 on day 2, plus income of 1000
            // on day 1. Last month: a 70 expense on the 15th.
            tx(40.0, "expense", id("Groceries", "expense"), date(0, 1))
            tx(25.0, "expense", id("Groceries", "expense"), date(0, 2))
            tx(10.0, "expense", id("Other", "expense"), date(0, 2))
            tx(1000.0, "income", id("Salary", "income"), date(0, 1))
            tx(70.0, "expense", id("Other", "expense"), date(1, 15))
        }
        // Keeps a collector on vm.transactions, so it stays subscribed while the test reads
        // .value.
        vm.viewModelScope.launch { vm.transactions.collect {} }
        awaitThat { vm.transactions.value.size == 5 }

        val (totals, byCategory, perDay) = figures()
        // Income is 1000 and expenses are 40 + 25 + 10 = 75. Groceries is 40 + 25 = 65. The day
        // buckets are 40 and 25 + 10 = 35, summing to 75 because last month's 70 is outside the
        // window.
        assertEquals(1000.0 to 75.0, totals)
        assertEquals(mapOf("Groceries" to 65.0, "Other" to 10.0), byCategory)
        assertEquals(listOf(40.0, 35.0), perDay.take(2))
        assertEquals(75.0, perDay.sum(), 0.0)

        // An offset of 1 shows last month: only the 70 expense, in bucket index 14, which is the
        // 15th.
        vm.shiftAnalytics(1)
        val (prevTotals, prevByCategory, prevPerDay) = figures()
        assertEquals(0.0 to 70.0, prevTotals)
        assertEquals(mapOf("Other" to 70.0), prevByCategory)
        assertEquals(70.0, prevPerDay[14], 0.0)

        // Choosing a different period resets the offset to 0. The year holds this month's 75, plus
        // last month's 70 when that month falls in the same year, hence >=.
        vm.setAnalyticsPeriod(AnalyticsPeriod.YEAR)
        assertEquals(0, vm.analyticsOffset.value)
        assertTrue(figures().first.second >= 75.0)
    }

    @Test
    fun periodMoves() {
        // Month and year never step past the present; choosing the same period keeps the offset.
        vm.shiftAnalytics(2)
        // Shifting by -5 from 2 stops at 0 rather than reaching -3. Positive shifts move back in
        // time, so the window never passes the present.
        vm.shiftAnalytics(-5)
        assertEquals(0, vm.analyticsOffset.value)
        // Choosing MONTH while already on MONTH leaves the offset of 3 unchanged.
        vm.shiftAnalytics(3)
        vm.setAnalyticsPeriod(AnalyticsPeriod.MONTH)
        assertEquals(3, vm.analyticsOffset.value)

        // A custom range moves by its own width, whole days, and is ordered when given backwards.
        vm.setAnalyticsPeriod(AnalyticsPeriod.CUSTOM)
        val (start, end) = vm.analyticsCustom.value
        // The width is end - start plus one minute, and the shift moves both ends back by exactly
        // that amount.
        val width = end + 60_000L - start
        vm.shiftAnalytics(1)
        assertEquals(start - width to end - width, vm.analyticsCustom.value)
        val period = Period(AnalyticsPeriod.CUSTOM, 0, vm.analyticsCustom.value)
        // The default custom range spans seven day buckets.
        assertEquals(7, period.buckets.size)
        // Ends given in reverse order are stored as start then end.
        vm.setAnalyticsCustomRange(end, start)
        assertEquals(start to end, vm.analyticsCustom.value)
    }
}
