package codes.tashif.paisa.ui.home

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Transaction
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.data.repository.nowIso
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.PaisaTheme
import codes.tashif.paisa.ui.transaction.TransactionViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import codes.tashif.paisa.ui.RegisterComponentActivity
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp-mdpi")
class RecordsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The manifest has no bare ComponentActivity for the compose rule to start: register one first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    private val db = PaisaDatabase.build(ApplicationProvider.getApplicationContext(), null)
    private val accounts = AccountRepository(db)
    private val categories = CategoryRepository(db)
    private val debts = DebtRepository(db)
    private val transactions = TransactionRepository(db, accounts, debts)
    private val settings = SettingsRepository(db)
    private val navigator = AppNavigator()

    @After
    fun close() {
        stopKoin()
        db.close()
    }

    private fun add(amount: Double, type: String) = runBlocking {
        val category = categories.allCategories.first().first { it.type == type }.id
        val now = nowIso()
        transactions.insertTransaction(
            Transaction(amount = amount, type = type, categoryId = category, accountId = 2, transactionDate = now, createdAt = now, updatedAt = now),
        )
    }

    @Test
    fun homeShowsTodayWithItsNetTotal() {
        // RecordsScreen resolves the transaction view model for its bulk and delete actions.
        startKoin { modules(module { viewModel { TransactionViewModel(accounts, categories, transactions, debts, settings, navigator, SnackbarManager()) } }) }
        val privacy = PrivacySession(settings).apply { set(false) }
        val home = HomeViewModel(accounts, categories, transactions, debts, settings, navigator, privacy)
        add(30.0, "expense")
        add(100.0, "income")

        compose.setContent {
            PaisaTheme(darkTheme = false, palette = PaisaPalette.BLUE, expressive = true, amoled = false, highContrast = false) {
                RecordsScreen(home)
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("+₹70.00").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Today").fetchSemanticsNodes().single()
    }
}
