/*
 * Checks the rules the AI jobs follow when wired the way the app wires them, calling view models
 * directly instead of tapping screens. The class builds its own database, repositories, AI config
 * and AiLadderRunner, then feeds the runner into the quick-add and statement-import view models.
 * Tests that need a model call useStandIn first; the no-model test skips it on purpose. View-model
 * work that hops to the IO dispatcher and back completes only as the main looper is idled, so
 * awaitMain does that until a state condition holds.
 */
package codes.tashif.paisa.ai

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.ai.catalog.FileAiCacheStore
import codes.tashif.paisa.ai.catalog.LiveModelLister
import codes.tashif.paisa.ai.catalog.ModelCatalog
import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.ai.provider.ProviderClient
import codes.tashif.paisa.ai.store.AiConfigStore
import codes.tashif.paisa.ai.store.AiKeyStore
import codes.tashif.paisa.ai.store.LegacyMigrator
import codes.tashif.paisa.ai.store.SharedPrefsAiStore
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.statement.StatementExtractionService
import codes.tashif.paisa.statement.StatementImportUseCase
import codes.tashif.paisa.statement.StatementNotifier
import codes.tashif.paisa.statement.UriStatementSource
import codes.tashif.paisa.ui.quickadd.AiAddViewModel
import codes.tashif.paisa.ui.statement.StatementImportViewModel
import codes.tashif.paisa.ui.statement.StatementUiState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Rules of the AI jobs (refine, no model, empty note) as the app joins them, against stubs/ModelServer.java; AiJobsAppTest runs the jobs themselves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Closed in close() after each test.
     */
    private val db = PaisaDatabase.build(context, null)
    private val accounts = AccountRepository(db)
    private val categories = CategoryRepository(db)
    private val transactions = TransactionRepository(db, accounts, DebtRepository(db))
    private val client = ProviderClient()
    /**
     * Built the same way the app builds its AI stack, with credentials and config in shared
     * preferences and the model catalogue cached as files under noBackupFilesDir/ai.
     */
    private val repo = run {
        val credentials = AiCredentialsStore(SharedPrefsAiStore.aiCredentials(context))
        val keys = AiKeyStore(credentials)
        val config = AiConfigStore(SharedPrefsAiStore.aiConfig(context))
        val catalog = ModelCatalog(FileAiCacheStore(File(context.noBackupFilesDir, "ai")), LiveModelLister(client), client)
        AiRepository(keys, config, catalog, LegacyMigrator(keys, config, credentials))
    }
    /**
     * The one runner shared by the quick-add service, the statement extraction service and the
     * statement view model.
     */
    private val runner = AiLadderRunner(repo, client)

    @After
    fun close() = db.close()

    /** The stand-in as the RelayRoom gateway (it reports image and audio input), on the default ladder. */
    private fun useStandIn() = runBlocking {
        // Base URL, then key, then a refresh of the provider's models, so the rung added after
        // names a model the catalogue already lists.
        repo.setBaseUrl("relayroom", base)
        repo.saveKey("relayroom", KEY)
        repo.refreshProviderModels("relayroom").getOrThrow()
        repo.addRung(null, Rung("relayroom", "local/paisa-local"))
        // Suspends until the ladders flow shows the new rung, so a job started right after can't
        // find an empty ladder.
        repo.ladders.first { it.default.isNotEmpty() }
    }

    /**
     * A new view model per call; it reaches the model through QuickAddService on the shared
     * runner.
     */
    private fun quickAdd() = AiAddViewModel(
        QuickAddService(runner), accounts, categories, transactions, SettingsRepository(db), SnackbarManager(), AppLockGuard(),
    )

    private fun statements() = StatementImportViewModel(
        object : StatementNotifier {
            override fun notifyReady(count: Int) {}
            override fun notifyFailed(message: String) {}
        },
        accounts, categories, transactions, SettingsRepository(db), repo, StatementExtractionService(runner), runner,
        StatementImportUseCase(transactions, categories), SnackbarManager(), AppLockGuard(),
    )

    private fun file(name: String, bytes: ByteArray) =
        UriStatementSource(context.contentResolver, Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) }))

    @Test
    fun aRefineInstructionChangesADraftedRow() {
        useStandIn()
        val vm = quickAdd()
        val state = { vm.state.value }
        vm.setNote("tea 3")
        vm.draft()
        // Drafting has to finish before refine, because refine works on the drafted rows.
        awaitMain(state) { vm.state.value.reviewing }
        vm.refine("make it 5")
        // Waits for both conditions: refine is finished (busy is null) and the single row's amount
        // has changed from 3 to 5.
        awaitMain(state) { vm.state.value.busy == null && vm.state.value.rows.map { it.amount } == listOf(5.0) }
    }

    @Test
    fun withoutAModelQuickAddAndStatementImportSaySoAndAnEmptyNoteIsNotSent() {
        // No useStandIn, so no ladder holds a rung.
        val vm = quickAdd()
        // With an empty note, draft sends nothing and sets no error.
        vm.draft()
        // Checked straight after the call, with no awaitMain, so each outcome here must be set
        // without a dispatcher hop.
        assertEquals(null, vm.state.value.error)
        vm.setNote("coffee 4")
        vm.draft()
        // The same call with text reports the missing model instead.
        assertEquals(AiAddViewModel.NO_MODEL, vm.state.value.error)
        val import = statements()
        import.extractStatements(listOf(file("a.csv", "x,1".toByteArray())))
        // Statement import checks for a model before it reads the file, so the file's content
        // doesn't matter here.
        assertEquals(StatementUiState.Error(StatementImportViewModel.NO_MODEL), import.statementUiState.value)
    }

    @Test
    fun amountsWrittenAsTextKeepTheirValueAndSign() {
        // "Rs. 500" as text still parses to 500.0.
        val drafts = TransactionDraftParser.parse("""[{"amount":"Rs. 500","title":"Rent"}]""", "2026-12-01")
        assertEquals(listOf(500.0), drafts.map { it.amount })
        // A discount line is dropped, not added as an item.
        val bill = BillScanParser.parse("""{"items":[{"name":"Tea","amount":"Rs.20"},{"name":"Discount","amount":"-5"}],"total":"15"}""")
        // Only Tea survives: "Rs.20" parses to 20.0, and the Discount line at -5 is left out of
        // items.
        assertEquals(listOf(ScannedItem("Tea", 20.0)), bill.items)
    }

    @Test
    fun aLineTheStatementHoldsTwiceIsImportedTwiceAndOnlyOnce() {
        useStandIn()
        val vm = statements()
        val state = { vm.statementUiState.value }
        repeat(2) { round ->
            vm.extractStatements(listOf(file("twice.csv", "date,description,amount\n2026-12-02,Metro,40\n2026-12-02,Metro,40\n".toByteArray())))
            awaitMain(state) { state() is StatementUiState.Preview }
            // Preview keeps both lines, so duplicates are not collapsed within one file.
            assertEquals(2, (state() as StatementUiState.Preview).rows.size)
            vm.commitStatementImport(null)
            awaitMain(state) { state() is StatementUiState.Success }
            // Round 0 reports 2 in the first field; round 1 moves the same 2 into the second field
            // and saves nothing new.
            assertEquals(if (round == 0) StatementUiState.Success(2, 0, 0) else StatementUiState.Success(0, 2, 0), state())
        }
    }

    /** Runs the main looper until [done] holds, for jobs that hop to the IO dispatcher and back. */
    private fun awaitMain(what: () -> Any? = { null }, done: () -> Boolean) {
        // At most 1000 passes with a 10 ms sleep each, roughly ten seconds before the test fails.
        repeat(1000) {
            // The main looper doesn't run posted tasks by itself in this test setup, so each pass
            // runs what is queued before checking done.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        // what() puts the last observed state into the failure message.
        fail("the job never finished: ${what()}")
    }

    companion object {
        @ClassRule @JvmField
        internal val standIn = ModelStandIn()
        /**
         * Getters rather than initialised values, because the companion is set up before the
         * rule's before() assigns the lateinit base; reading it that early would throw.
         */
        private val KEY get() = standIn.key
        private val base get() = standIn.base
    }
}
