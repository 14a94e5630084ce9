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
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.statement.StatementExtractionService
import codes.tashif.paisa.statement.StatementImportUseCase
import codes.tashif.paisa.statement.StatementNotifier
import codes.tashif.paisa.statement.UriStatementSource
import codes.tashif.paisa.ui.quickadd.AiAddViewModel
import codes.tashif.paisa.ui.quickadd.VoiceRecorder
import codes.tashif.paisa.ui.quickadd.VoiceResult
import codes.tashif.paisa.ui.statement.StatementImportViewModel
import codes.tashif.paisa.ui.statement.StatementUiState
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** The AI jobs (quick-add, voice, files, bill scan, statement import) as the app joins them, against stubs/ModelServer.java. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = PaisaDatabase.build(context, null)
    private val accounts = AccountRepository(db)
    private val categories = CategoryRepository(db)
    private val transactions = TransactionRepository(db, accounts, DebtRepository(db))
    private val client = ProviderClient()
    private val repo = run {
        val credentials = AiCredentialsStore(SharedPrefsAiStore.aiCredentials(context))
        val keys = AiKeyStore(credentials)
        val config = AiConfigStore(SharedPrefsAiStore.aiConfig(context))
        val catalog = ModelCatalog(FileAiCacheStore(File(context.noBackupFilesDir, "ai")), LiveModelLister(client), client)
        AiRepository(keys, config, catalog, LegacyMigrator(keys, config, credentials))
    }
    private val runner = AiLadderRunner(repo, client)
    private val today = formatDate(nowMillis(), "yyyy-MM-dd")

    @After
    fun close() = db.close()

    /** The stand-in as the RelayRoom gateway (it reports image and audio input), on the default ladder. */
    private fun useStandIn() = runBlocking {
        repo.setBaseUrl("relayroom", base)
        repo.saveKey("relayroom", KEY)
        repo.refreshProviderModels("relayroom").getOrThrow()
        repo.addRung(null, Rung("relayroom", "local/paisa-local"))
        repo.ladders.first { it.default.isNotEmpty() }
    }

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
    fun typedNoteDraftsTwoRowsThatSaveAndARefineChangesThem() = runBlocking<Unit> {
        useStandIn()
        val vm = quickAdd()
        val state = { vm.state.value }
        vm.setNote("coffee 4.50 and lunch 12 yesterday")
        vm.draft()
        awaitMain(state) { vm.state.value.reviewing }
        val yesterday = formatDate(nowMillis() - 86_400_000, "yyyy-MM-dd")
        assertEquals(listOf(4.5 to today, 12.0 to yesterday), vm.state.value.rows.map { it.amount to it.date })
        vm.save {}
        awaitMain(state) { !vm.state.value.reviewing && runBlocking { transactions.allTransactions.first().size == 2 } }

        vm.setNote("tea 3")
        vm.draft()
        awaitMain(state) { vm.state.value.reviewing }
        vm.refine("make it 5")
        awaitMain(state) { vm.state.value.busy == null && vm.state.value.rows.map { it.amount } == listOf(5.0) }
    }

    @Test
    fun withoutAModelQuickAddAndStatementImportSaySoAndAnEmptyNoteIsNotSent() {
        val vm = quickAdd()
        vm.draft()
        assertEquals(null, vm.state.value.error)
        vm.setNote("coffee 4")
        vm.draft()
        assertEquals(AiAddViewModel.NO_MODEL, vm.state.value.error)
        val import = statements()
        import.extractStatements(listOf(file("a.csv", "x,1".toByteArray())))
        assertEquals(StatementUiState.Error(StatementImportViewModel.NO_MODEL), import.statementUiState.value)
    }

    @Test
    fun recordedClipReachesTheModelAsAudioAndDraftsRows() {
        useStandIn()
        // The Robolectric microphone hears the words as the bytes of its samples (see ModelServer.heard).
        val words = "lunch 12\n".toByteArray()
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) {
                    audioData[offsetInShorts + i] = ((words[at % words.size].toInt() and 0xff) or (words[(at + 1) % words.size].toInt() shl 8)).toShort()
                    at = (at + 2) % (words.size * 2)
                }
                return sizeInShorts
            }
        })
        val recorder = VoiceRecorder(CoroutineScope(Dispatchers.Default))
        recorder.start(onLimit = {}, onError = { fail(it) })
        repeat(500) { if (recorder.elapsedMs < 1500) Thread.sleep(10) }
        val clip = (recorder.finish() as VoiceResult.Clip).clip

        val vm = quickAdd()
        vm.setVoice(clip)
        vm.draft()
        awaitMain { vm.state.value.reviewing }
        assertEquals(listOf(12.0), vm.state.value.rows.map { it.amount })
        assertEquals("lunch 12", vm.state.value.transcript)
    }

    @Test
    fun csvFileDraftsItsRows() {
        useStandIn()
        val vm = quickAdd()
        vm.addFiles(listOf(file("bank.csv", CSV.toByteArray())))
        awaitMain { vm.state.value.files.singleOrNull()?.name == "bank.csv" }
        vm.draft()
        awaitMain { vm.state.value.reviewing }
        assertEquals(listOf(240.0, 180.0), vm.state.value.rows.map { it.amount })
    }

    @Test
    fun billPhotoYieldsItemsAndTheTotal() = runBlocking {
        useStandIn()
        val bill = BillScanService(runner).scan(file("bill.png", png("Paneer tikka 320\nNaan 60\nTotal 430")))
        assertEquals(listOf(ScannedItem("Paneer tikka", 320.0), ScannedItem("Naan", 60.0)), bill.items)
        assertEquals(430.0, bill.total!!, 0.0)
    }

    @Test
    fun statementImportsItsRowsOnceThenReportsThemAsDuplicates() {
        useStandIn()
        val vm = statements()
        repeat(2) { round ->
            vm.extractStatements(listOf(file("statement.csv", CSV.toByteArray())))
            awaitMain { vm.statementUiState.value is StatementUiState.Preview }
            vm.commitStatementImport(null)
            awaitMain { vm.statementUiState.value is StatementUiState.Success }
            val expected = if (round == 0) StatementUiState.Success(2, 0, 0) else StatementUiState.Success(0, 2, 0)
            assertEquals(expected, vm.statementUiState.value)
            vm.resetStatementUi()
        }
    }

    /** Runs the main looper until [done] holds, for jobs that hop to the IO dispatcher and back. */
    private fun awaitMain(what: () -> Any? = { null }, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("the job never finished: ${what()}")
    }

    /** A 1×1 grey PNG carrying [text] in a tEXt chunk. */
    private fun png(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", byteArrayOf(0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0))
        chunk("tEXt", "Comment".toByteArray() + 0 + text.toByteArray())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(byteArrayOf(0, 0)) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        private const val KEY = "sk-test"
        private const val CSV = "date,description,amount\n2026-01-02,Chaayos,240\n2026-01-03,Uber,180\n"
        private lateinit var server: Process
        private lateinit var base: String

        @BeforeClass @JvmStatic
        fun startStandIn() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/ModelServer.java", "0", KEY).redirectErrorStream(true).start()
            val line = server.inputStream.bufferedReader().readLine().orEmpty()
            base = line.substringAfter("listening on ", "")
            check(base.startsWith("http://127.0.0.1:")) { "stand-in didn't start: $line" }
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            server.destroy()
        }
    }
}
