package codes.tashif.paisa.ai.provider

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The AI plane's Android engine, constructed by hand so redirects are not
 * followed.
 *
 * OkHttp's default `followRedirects` is `true`, which would re-send the
 * request (and its `Authorization` header) to whatever `Location` a `302`
 * names. Building the `OkHttpClient` here with redirects off makes OkHttp
 * surface the `302` itself instead.
 */
fun aiHttpEngine(): HttpClientEngine = OkHttp.create {
  // The 180 s call timeout caps the whole exchange, including connect, write and read, and OkHttp
  // raises it as an InterruptedIOException, which isPlatformTimeout reports as a timeout.
  preconfigured = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .callTimeout(180, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()
  // Belt and suspenders: the config block reaches the same client and
  // pins the same behaviour against a future default change.
  config {
    followRedirects(false)
    // Covers redirects that switch between HTTP and HTTPS, so neither kind of hop forwards the
    // Authorization header.
    followSslRedirects(false)
  }
}

/** OkHttp surfaces call timeouts as `InterruptedIOException` subtypes. */
fun Throwable.isPlatformTimeout(): Boolean = this is InterruptedIOException

/** No direct fetch on Android: always returns `null`. */
suspend fun directFetch(
  url: String,
  headers: Map<String, String>,
  body: String?,
  timeoutSeconds: Long,
): DirectReply? = null

/** No platform network errors to declare on Android. */
fun Throwable.isPlatformNetworkError(): Boolean = false
