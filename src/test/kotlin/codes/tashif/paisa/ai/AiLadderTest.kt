/*
 * Exercises the AI provider stack against the local model server, with no UI. Each test builds a
 * fresh AiRepository through repository(), wiring it as the app does. It then configures
 * providers, keys and ladder rungs, waits for the ladders flow to reflect them, and calls
 * AiLadderRunner to run a request or test a provider. The tests cover a ladder that falls through
 * a failing rung, key and connection checks, the RelayRoom base URL override, and migration of old
 * single-provider credentials.
 */
package codes.tashif.paisa.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import codes.tashif.paisa.ai.catalog.FileAiCacheStore
import codes.tashif.paisa.ai.catalog.LiveModelLister
import codes.tashif.paisa.ai.catalog.ModelCatalog
import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.ai.provider.LlmRequest
import codes.tashif.paisa.ai.provider.ProviderClient
import codes.tashif.paisa.ai.store.AiConfigStore
import codes.tashif.paisa.ai.store.AiKeyStore
import codes.tashif.paisa.ai.store.LegacyMigrator
import codes.tashif.paisa.ai.store.SharedPrefsAiStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The AI stack as the app wires it, against the local stand-in model server (stubs/ModelServer.java). */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiLadderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = ProviderClient()

    /**
     * A new repository per call, built over the same shared-preferences stores and cache
     * directory.
     */
    private fun repository(): AiRepository {
        val credentials = AiCredentialsStore(SharedPrefsAiStore.aiCredentials(context))
        val keys = AiKeyStore(credentials)
        val config = AiConfigStore(SharedPrefsAiStore.aiConfig(context))
        val catalog = ModelCatalog(FileAiCacheStore(File(context.noBackupFilesDir, "ai")), LiveModelLister(client), client)
        return AiRepository(keys, config, catalog, LegacyMigrator(keys, config, credentials))
    }

    @Test
    fun quickAddLadderFallsThroughAFailingRungToTheStandInsReply() = runBlocking {
        val repo = repository()
        val provider = repo.addCustomProvider("Local stand-in", ApiStyle.OPENAI, base)
        // The id comes from the display name, lower-cased and hyphenated under a "custom-" prefix.
        assertEquals("custom-local-stand-in", provider.id)
        repo.saveKey(provider.id, KEY)
        // Rung order matters: the unknown model is tried first and fails, then the runner moves to
        // the next rung.
        repo.addRung(AiService.QUICK_ADD, Rung(provider.id, "no-such-model"))
        repo.addRung(AiService.QUICK_ADD, Rung(provider.id, "paisa-local"))
        repo.ladders.first { it.forService(AiService.QUICK_ADD).size == 2 } // the ladders flow follows the config

        val result = AiLadderRunner(repo, client).run(
            AiService.QUICK_ADD,
            LlmRequest(
                system = """Return ONLY JSON like {"transactions":[{"amount":1,"title":"Shop"}]}""",
                prompt = "What the user wrote:\nspent 240 at Chaayos",
                json = true,
            ),
        )
        // The text of the reply from the second rung is returned unchanged.
        assertEquals("""{"transactions":[{"amount":240,"title":"Chaayos"}]}""", result.text)
        assertEquals("paisa-local", result.rung.modelId)
        // The failed first rung is recorded, not thrown.
        assertEquals(1, result.failures.size)
    }

    @Test
    fun keyTestListsModelsAndReportsAWrongKeyOrADeadUrl() = runBlocking {
        val repo = repository()
        val runner = AiLadderRunner(repo, client)
        // The base URL here ends in /chat/completions, and the connection test still succeeds with
        // it.
        val provider = repo.addCustomProvider("Local", ApiStyle.OPENAI, "$base/chat/completions")
        repo.saveKey(provider.id, KEY)
        // The server lists two models.
        assertEquals("Connected · 2 models", runner.testProvider(provider.id).getOrThrow())

        repo.saveKey(provider.id, "sk-wrong")
        val wrong = runner.testProvider(provider.id).exceptionOrNull()?.message.orEmpty()
        // The message is also the assertion's failure text, so a mismatch shows what came back.
        assertTrue(wrong, wrong.startsWith("HTTP 401: Incorrect API key"))

        // Port 1 on loopback has no listener, so the test fails to connect rather than getting an
        // HTTP error.
        val dead = repo.addCustomProvider("Dead", ApiStyle.OPENAI, "http://127.0.0.1:1/v1")
        repo.saveKey(dead.id, KEY)
        val unreachable = runner.testProvider(dead.id).exceptionOrNull()?.message.orEmpty()
        assertTrue(unreachable, unreachable.startsWith("couldn't connect"))
    }

    @Test
    fun relayRoomListsAndAnswersThroughItsBaseUrlOverride() = runBlocking {
        val repo = repository()
        repo.setBaseUrl("relayroom", base)
        repo.saveKey("relayroom", KEY)
        // With its base URL overridden, RelayRoom lists the local server's two models.
        assertEquals("Connected · 2 models", AiLadderRunner(repo, client).testProvider("relayroom").getOrThrow())

        // Model ids for this gateway carry a "local/" prefix.
        repo.addRung(AiService.QUICK_ADD, Rung("relayroom", "local/paisa-local"))
        repo.ladders.first { it.forService(AiService.QUICK_ADD).isNotEmpty() }
        val reply = AiLadderRunner(repo, client).run(AiService.QUICK_ADD, LlmRequest("Reply with exactly: OK", "ping"))
        assertEquals("OK", reply.text)
    }

    @Test
    fun legacyCredentialsMigrateAtStartIntoAWorkingLadder() = runBlocking {
        // The legacy single-provider keys are committed before the repository exists, so the
        // migrator finds them at start.
        SharedPrefsAiStore.aiCredentials(context).commit(
            mapOf("provider" to "OPENAI_COMPATIBLE", "api_key" to KEY, "base_url" to base, "model" to "paisa-local"),
        )
        val repo = repository()
        // Waits for the migration to finish before reading the ladders.
        repo.awaitReady()
        val rung = repo.ladders.first { it.default.isNotEmpty() }.default.single()
        // The key moved to the migrated provider's id.
        assertEquals(KEY, repo.key(rung.providerId))
        // The old api_key entry is removed after migration.
        assertFalse(SharedPrefsAiStore.aiCredentials(context).contains("api_key"))

        val reply = AiLadderRunner(repo, client).run(AiService.QUICK_ADD, LlmRequest("Reply with exactly: OK", "ping"))
        assertEquals("OK", reply.text)
    }

    companion object {
        @ClassRule @JvmField
        internal val standIn = ModelStandIn()
        private val KEY get() = standIn.key
        private val base get() = standIn.base
    }
}
