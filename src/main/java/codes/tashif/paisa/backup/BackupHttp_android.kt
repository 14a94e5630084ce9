/*
 * Builds the OkHttp engine behind the backup HTTP clients, with fixed timeouts and no redirect
 * following.
 */
package codes.tashif.paisa.backup

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

import java.util.concurrent.TimeUnit

/**
 * Each call creates a new engine, and BackupHttp calls it once per lazy client.
 */
internal fun backupHttpEngine(): HttpClientEngine = OkHttp.create {
    config {
        connectTimeout(30, TimeUnit.SECONDS)
        readTimeout(120, TimeUnit.SECONDS)
        writeTimeout(120, TimeUnit.SECONDS)
        // Neither plain nor HTTP/HTTPS-crossing redirects are followed.
        followRedirects(false)
        followSslRedirects(false)
    }
}
