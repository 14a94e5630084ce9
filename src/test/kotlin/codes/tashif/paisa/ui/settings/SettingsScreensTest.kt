package codes.tashif.paisa.ui.settings

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.catalog.FileAiCacheStore
import codes.tashif.paisa.ai.catalog.LiveModelLister
import codes.tashif.paisa.ai.catalog.ModelCatalog
import codes.tashif.paisa.ai.provider.ProviderClient
import codes.tashif.paisa.ai.store.AiConfigStore
import codes.tashif.paisa.ai.AiCredentialsStore
import codes.tashif.paisa.ai.store.AiKeyStore
import codes.tashif.paisa.ai.store.LegacyMigrator
import codes.tashif.paisa.ai.store.SharedPrefsAiStore
import codes.tashif.paisa.backup.BackupService
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.export.TransactionExporter
import codes.tashif.paisa.sms.SmsScanProgress
import codes.tashif.paisa.sms.SmsScanService
import codes.tashif.paisa.ui.theme.PaisaPalette
import codes.tashif.paisa.ui.theme.PaisaTheme
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import codes.tashif.paisa.ui.RegisterComponentActivity
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The More hub, Appearance and Currency through SettingsViewModel on a real database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreensTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComponentActivity()).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = PaisaDatabase.build(context, null)
    private val repo = SettingsRepository(db)
    private val privacy = PrivacySession(repo)
    private val viewModel = run {
        val accounts = AccountRepository(db)
        val debts = DebtRepository(db)
        val transactions = TransactionRepository(db, accounts, debts)
        val client = ProviderClient()
        val credentials = AiCredentialsStore(SharedPrefsAiStore.aiCredentials(context))
        val keys = AiKeyStore(credentials)
        val config = AiConfigStore(SharedPrefsAiStore.aiConfig(context))
        val catalog = ModelCatalog(FileAiCacheStore(File(context.noBackupFilesDir, "ai")), LiveModelLister(client), client)
        val noScans = object : SmsScanService {
            override fun scanProgress() = flowOf(SmsScanProgress())
            override fun hasReadSmsPermission() = false
            override fun startScan(forceFull: Boolean) {}
            override fun startScanIfIdle() {}
            override fun cancelScan() {}
        }
        // the More hub reaches no backup member unless an export runs
        val noBackups = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BackupService::class.java)) { _, m, _ -> error(m.name) } as BackupService
        SettingsViewModel(
            repo, privacy, SnackbarManager(), AiRepository(keys, config, catalog, LegacyMigrator(keys, config, credentials)),
            TransactionExporter(transactions, repo, null), CategoryRepository(db), transactions, SmsInboxRepository(db), noScans, noBackups,
        )
    }

    private fun stored(): Settings = runBlocking { repo.getSettings()!! }

    /** Lets the view model's writes land (they resume on the main looper) until [done]. */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = compose.setContent {
        PaisaTheme(darkTheme = false, palette = PaisaPalette.BLUE, expressive = true, amoled = false, highContrast = false, content = content)
    }

    private fun click(text: String) {
        settle { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun moreOpensEveryScreenItListsAndHidesBalancesByDefault() {
        val opened = mutableListOf<String>()
        show {
            MoreScreen(
                onOpenSmsSetup = { opened += "sms" }, onOpenAppearance = { opened += "appearance" },
                onOpenAiSettings = { opened += "ai" }, onOpenStatementImport = { opened += "statement" },
                onOpenMerchantMappings = { opened += "rules" }, onOpenCategories = { opened += "categories" },
                onOpenCurrency = { opened += "currency" }, onOpenBackup = { opened += "backup" },
                onOpenAbout = { opened += "about" }, hiddenTabs = listOf(AppTab.DEBTS),
                onOpenTab = { opened += it.name }, viewModel = viewModel,
            )
        }
        listOf("Debts", "SMS import", "Import statement", "Backup", "AI", "Merchant rules", "Categories", "Currency", "Appearance", "About")
            .forEach(::click)
        assertEquals(
            listOf("DEBTS", "sms", "statement", "backup", "ai", "rules", "categories", "currency", "appearance", "about"),
            opened,
        )
        click("Hide balances by default")
        settle { !privacy.balancesHidden.value }
        assertFalse(stored().hideBalancesByDefault)
    }

    @Test
    fun appearanceChangesAreSavedAtOnce() {
        show { AppearanceScreen(onClose = {}, viewModel = viewModel) }
        click("Dark")
        settle { stored().themeMode == "dark" }
        click("Purple")
        settle { stored().colorPalette == "purple" }
        click("AMOLED black")
        settle { stored().amoledDark }
        click("Floating navbar")
        settle { stored().floatingNavBar }
        // the bar is full (5 tabs): adding one is refused, removing one is saved
        click("Debts")
        click("Budgets")
        settle { "budgets" !in stored().navTabs }
        assertFalse("debts" in stored().navTabs)
    }

    @Test
    fun currencyPickIsSaved() {
        show { CurrencyScreen(onClose = {}, viewModel = viewModel) }
        click("Euro")
        settle { stored().currency == "€" }
    }
}
