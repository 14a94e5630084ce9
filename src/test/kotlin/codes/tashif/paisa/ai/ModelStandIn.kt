package codes.tashif.paisa.ai

import java.io.File
import org.junit.rules.ExternalResource

/**
 * stubs/ModelServer.java run for a test class (as a @ClassRule); [base] is its `/v1` URL on 127.0.0.1.
 * With [modelsDev] (the Surefire argLine's hosts/trust store directory) it also serves https://models.dev/api.json.
 */
internal class ModelStandIn(val key: String = "sk-test", private val modelsDev: File? = null) : ExternalResource() {
    private lateinit var server: Process
    lateinit var base: String

    override fun before() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(listOfNotNull(java, "stubs/ModelServer.java", "0", key, modelsDev?.absolutePath)).redirectErrorStream(true).start()
        val line = server.inputStream.bufferedReader().readLine().orEmpty()
        base = line.substringAfter("listening on ", "")
        check(base.startsWith("http://127.0.0.1:")) { "stand-in didn't start: $line" }
    }

    override fun after() = server.destroy()
}
