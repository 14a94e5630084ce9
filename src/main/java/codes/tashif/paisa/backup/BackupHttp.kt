package codes.tashif.paisa.backup

import io.ktor.client.HttpClient

/** Shared HTTP clients for backup traffic, on the engine from [backupHttpEngine]. */
object BackupHttp {

    /**
     * With expectSuccess false, non-2xx responses are returned instead of thrown, so callers must
     * check the status.
     */
    val client: HttpClient by lazy {
        HttpClient(backupHttpEngine()) { expectSuccess = false }
    }

    /** Like [client], but never follows redirects. */
    val noRedirects: HttpClient by lazy {
        // Redirect following is set per client, so this needs its own client and engine.
        HttpClient(backupHttpEngine()) {
            expectSuccess = false
            followRedirects = false
        }
    }
}
