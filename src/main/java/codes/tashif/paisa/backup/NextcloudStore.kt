package codes.tashif.paisa.backup

import codes.tashif.paisa.ai.provider.BaseUrlSafety
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.sync.SyncFileNames
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import io.ktor.http.decodeURLPart
import io.ktor.http.formUrlEncode
import io.ktor.http.parameters
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import java.io.IOException
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stores backups in the user's own Nextcloud, over WebDAV, inside a `Paisa` folder, and sync
 * files in its `sync` subfolder.
 */
class NextcloudStore(
    private val account: NextcloudAccount,
    private val transport: NextcloudTransport = NextcloudTransport.Direct,
) : BackupStore {

  private val folder = davRoot(account)
  private val syncFolder = child(folder, "sync")

  override suspend fun list(): List<RemoteBackup> {
    val res =
        send(HttpMethod("PROPFIND"), folder, depth = true) {
          setBody(
              TextContent(
                  """<?xml version="1.0"?>
            <d:propfind xmlns:d="DAV:"><d:prop><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>""",
                  XML))
        }
    if (res.status.value == 404) return emptyList()
    check(res)
    return parsePropfind(res.bodyAsText(), BackupNames::isBackup)
  }

  override suspend fun upload(name: String, bytes: ByteArray): RemoteBackup {
    ensureFolder(folder)
    check(send(HttpMethod.Put, child(folder, name)) { setBody(ByteArrayContent(bytes, BINARY)) })
    return RemoteBackup(name, name, bytes.size.toLong(), BackupNames.timeOf(name) ?: nowMillis())
  }

  override suspend fun download(backup: RemoteBackup): ByteArray = get(child(folder, backup.name))

  override suspend fun delete(backup: RemoteBackup) = delete(child(folder, backup.name))

  override suspend fun listSync(): List<RemoteBackup> {
    val res =
        send(HttpMethod("PROPFIND"), syncFolder, depth = true) {
          setBody(
              TextContent(
                  """<?xml version="1.0"?>
            <d:propfind xmlns:d="DAV:"><d:prop><d:getcontentlength/></d:prop></d:propfind>""",
                  XML))
        }
    if (res.status.value == 404) return emptyList()
    check(res)
    return parsePropfind(res.bodyAsText(), SyncFileNames::isSyncFile)
  }

  override suspend fun uploadSync(name: String, bytes: ByteArray): RemoteBackup {
    ensureFolder(folder)
    ensureFolder(syncFolder)
    check(send(HttpMethod.Put, child(syncFolder, name)) { setBody(ByteArrayContent(bytes, BINARY)) })
    return RemoteBackup(name, name, bytes.size.toLong(), 0L)
  }

  override suspend fun downloadSync(file: RemoteBackup): ByteArray =
      get(child(syncFolder, file.name))

  override suspend fun deleteSync(file: RemoteBackup) = delete(child(syncFolder, file.name))

  private suspend fun get(url: String): ByteArray {
    val res = send(HttpMethod.Get, url)
    check(res)
    return res.bodyAsBytes()
  }

  private suspend fun delete(url: String) {
    val res = send(HttpMethod.Delete, url)
    if (res.status.value == 404) return
    check(res)
  }

  /** Ensures the folder at [url] exists; a 405 reply counts as success. */
  private suspend fun ensureFolder(url: String) {
    val res = send(HttpMethod("MKCOL"), url)
    if (res.status.value == 405) return
    check(res)
  }

  private suspend fun send(
      method: HttpMethod,
      url: String,
      depth: Boolean = false,
      block: HttpRequestBuilder.() -> Unit = {},
  ): HttpResponse {
    // Every request carries the app password, so the server must pass the safety check first.
    requireSafeServer(account.serverUrl)
    return call(BackupHttp.client, transport, method, url) {
      header(HttpHeaders.Authorization, basicAuth(account.loginName, account.appPassword))
      if (depth) header("Depth", "1")
      block()
    }
  }

  companion object {
    /** Sent as `User-Agent` on every Nextcloud request. */
    private const val USER_AGENT: String = "Paisa"
    private val XML = ContentType.parse("application/xml; charset=utf-8")
    private val BINARY = ContentType.parse("application/octet-stream")
    private val json = Json { ignoreUnknownKeys = true }

    /** Login Flow v2 state: the page to open, the endpoint to poll and the poll token. */
    data class LoginFlow(val loginUrl: String, val pollEndpoint: String, val token: String)

    /** Run a request against the effective target, attaching the app's `User-Agent`. */
    private suspend fun call(
        client: HttpClient,
        transport: NextcloudTransport,
        method: HttpMethod,
        target: String,
        block: HttpRequestBuilder.() -> Unit,
    ): HttpResponse {
      val (routedUrl, routeHeaders) = transport.route(target)
      // Normalize every failure so no caller sees anything but an IOException.
      try {
        return client.request(routedUrl) {
          this.method = method
          header(HttpHeaders.UserAgent, USER_AGENT)
          for ((name, value) in routeHeaders) header(name, value)
          block()
        }
      } catch (e: IOException) {
        throw e
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        throw IOException(e.message?.takeUnless(String::isBlank) ?: "Couldn't reach Nextcloud")
      }
    }

    /** An RFC-correct `Authorization: Basic …` header value for the WebDAV account. */
    internal fun basicAuth(user: String, password: String): String {
      // RFC 7617 uses the ISO-8859-1 "user-id:password" octets; credentials we can't express in
      // Latin-1 (so not valid Basic-auth input) are replaced rather than made to throw.
      val token = "$user:$password"
      val latin1 =
          ByteArray(token.length) { i ->
            val c = token[i]
            (if (c.code < 0x100) c.code else '?'.code).toByte()
          }
      return "Basic " + Base64.encode(latin1)
    }

    /** WebDAV root of the app's folder in the account's files. */
    private fun davRoot(account: NextcloudAccount): String =
        URLBuilder(parseUrl(account.serverUrl) ?: throw IOException("Invalid Nextcloud address"))
            .appendPathSegments("remote.php", "dav", "files", account.userId, "Paisa")
            .buildString()

    /** `folder` with `name` appended as one path segment (percent-encoded). */
    private fun child(folder: String, name: String): String =
        URLBuilder(folder).appendPathSegments(name).buildString()

    /**
     * A `server` string as a parsed URL, or null unless it is an absolute `http(s)` URL with a
     * host and no whitespace.
     */
    private fun parseUrl(server: String): Url? =
        if (!server.startsWith("http://", ignoreCase = true) &&
            !server.startsWith("https://", ignoreCase = true)) null
        else if (server.any(Char::isWhitespace)) null
        else
            try {
              Url(server).takeIf { it.host.isNotEmpty() }
            } catch (e: Exception) {
              null
            }

    /**
     * Throw for a non-2xx response. A rejected app password is an [BackupAuthException]; a full
     * server is an ordinary [IOException].
     */
    private suspend fun check(res: HttpResponse) {
      val code = res.status.value
      if (code in 200..299) return
      when (code) {
        401,
        403 -> throw BackupAuthException("Nextcloud rejected the app password. Sign in again.")
        507 -> throw IOException("Your Nextcloud storage is full")
        else -> throw IOException("Nextcloud error $code")
      }
    }

    private fun parsePropfindTag(name: String) =
        Regex("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", RegexOption.DOT_MATCHES_ALL)

    internal fun parsePropfind(xml: String, accept: (String) -> Boolean): List<RemoteBackup> {
      val responses =
          parsePropfindTag("response").findAll(xml).map { it.groupValues[1] }
      return responses
          .mapNotNull { block ->
            val href =
                parsePropfindTag("href").find(block)?.groupValues?.get(1)?.trim()
                    ?.unescapeXml()
                    ?: return@mapNotNull null
            val size =
                parsePropfindTag("getcontentlength").find(block)?.groupValues?.get(1)
                    ?.trim()?.toLongOrNull() ?: 0L
            val lastModified =
                parsePropfindTag("getlastmodified").find(block)?.groupValues?.get(1)?.trim()
                    ?.let { parseHttpDate(it) }
            val name = href.trimEnd('/').substringAfterLast('/').decodeURLPart()
            if (!accept(name)) return@mapNotNull null
            RemoteBackup(
                id = name,
                name = name,
                sizeBytes = size,
                createdAt = BackupNames.timeOf(name) ?: lastModified ?: 0L,
            )
          }
          .sortedByDescending { it.name }
          .toList()
    }

    private fun String.unescapeXml(): String =
        replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&amp;", "&")

    private val MONTHS =
        listOf(
            "Jan",
            "Feb",
            "Mar",
            "Apr",
            "May",
            "Jun",
            "Jul",
            "Aug",
            "Sep",
            "Oct",
            "Nov",
            "Dec",
        )

    /** Epoch millis of an HTTP date, or null when it does not parse. */
    internal fun parseHttpDate(value: String): Long? {
      val m =
          Regex("""(\d{1,2}) (\w{3}) (\d{4}) (\d{2}):(\d{2}):(\d{2})""").find(value)
              ?: return null
      val (day, mon, year, h, min, s) = m.destructured
      val month = MONTHS.indexOf(mon) + 1
      return if (month == 0) null
      else
          try {
            LocalDateTime(year.toInt(), month, day.toInt(), h.toInt(), min.toInt(), s.toInt())
                .toInstant(TimeZone.UTC)
                .toEpochMilliseconds()
          } catch (e: IllegalArgumentException) {
            null
          }
    }

    /**
     * Turn whatever the user typed into a canonical base URL, or null if it is not a URL we can
     * use. A missing scheme defaults to https.
     */
    fun normalizeServer(input: String): String? {
      val trimmed = input.trim().trimEnd('/')
      if (trimmed.isEmpty()) return null
      val withScheme =
          if (trimmed.startsWith("http://", ignoreCase = true) ||
              trimmed.startsWith("https://", ignoreCase = true)) trimmed
          else "https://$trimmed"
      // Drop a trailing index.php so we always append API paths to the clean base.
      val clean = withScheme.removeSuffix("/index.php")
      val url =
          parseUrl(clean) ?: return null
      // Rebuild from the parsed parts so the host can be lowercased.
      return URLBuilder(url)
          .apply {
            // Host names are case-insensitive, so the canonical base keeps it lowercase.
            host = host.lowercase()
          }
          .buildString()
          .trimEnd('/')
    }

    /**
     * Why [server] must not receive a request the user's Nextcloud credential rides on, or null
     * when it is safe.
     */
    fun serverError(server: String): String? {
      val normalized =
          normalizeServer(server) ?: return "Enter a full address, like cloud.example.com"
      val url =
          parseUrl(normalized) ?: return "Enter a full address, like cloud.example.com"
      // A credential in the authority is sent to a host the user never checks.
      if (!url.user.isNullOrEmpty() || !url.password.isNullOrEmpty())
          return "Don't put a user name or password in the address."
      // Only https, or plain http to a local host.
      val isHttps = url.protocol.name == "https"
      if (!isHttps && !BaseUrlSafety.isLocalHost(url.host))
          return "Use https for Nextcloud. Plain http only works for this device or your local " +
              "network, and would send your password unencrypted."
      return null
    }

    /** Throws unless [server] is a base the user's Nextcloud credential may be sent to. */
    fun requireSafeServer(server: String): String {
      serverError(server)?.let { throw IOException(it) }
      return server
    }

    /** Start login flow v2: the user signs in in a browser, then we poll. */
    @Throws(IOException::class)
    suspend fun startLogin(
        server: String,
        transport: NextcloudTransport = NextcloudTransport.Direct,
    ): LoginFlow {
      requireSafeServer(server)
      val c = BackupHttp.client
      val res = call(c, transport, HttpMethod.Post, "$server/index.php/login/v2") {
        setBody(TextContent("", ContentType.Application.FormUrlEncoded))
      }
      if (res.status.value !in 200..299)
          throw IOException(
              "That doesn't look like a Nextcloud server (HTTP ${res.status.value})")
      return parseLoginFlow(res.bodyAsText())
    }

    /**
     * Read the login-v2 reply. A server answering in a shape we do not recognize is an ordinary
     * [IOException] rather than a crash.
     */
    @Throws(IOException::class)
    fun parseLoginFlow(body: String): LoginFlow {
      val root =
          try {
            json.parseToJsonElement(body).jsonObject
          } catch (e: Exception) {
            throw IOException("Nextcloud sent an unexpected sign-in reply")
          }
      val poll =
          root["poll"]?.jsonObject ?: throw IOException("Nextcloud sent an unexpected sign-in reply")
      val flow =
          LoginFlow(
              loginUrl =
                  root["login"]?.jsonPrimitive?.content ?: throw IOException("No sign-in address"),
              pollEndpoint =
                  poll["endpoint"]?.jsonPrimitive?.content
                      ?: throw IOException("No sign-in address"),
              token = poll["token"]?.jsonPrimitive?.content ?: throw IOException("No sign-in token"),
          )
      // Both of these go back to the server in the next call and whatever opens the login page,
      // so a reply must not steer the app somewhere else.
      requireSafeLoginUrl(flow.loginUrl)
      requireSafeLoginUrl(flow.pollEndpoint)
      return flow
    }

    /** Throws unless [url] is a valid sign-in address that passes [serverError]. */
    @Throws(IOException::class)
    private fun requireSafeLoginUrl(url: String) {
      if (parseUrl(url) == null)
          throw IOException("Nextcloud returned an invalid sign-in address")
      serverError(url)?.let {
        throw IOException("Nextcloud returned an unsafe sign-in address. $it")
      }
    }

    @Throws(IOException::class)
    suspend fun pollLogin(
        flow: LoginFlow,
        transport: NextcloudTransport = NextcloudTransport.Direct,
    ): NextcloudAccount {
      requireSafeLoginUrl(flow.pollEndpoint)
      // Poll every 2 seconds for up to 20 minutes, until the server answers 200.
      val deadline = nowMillis() + 20 * 60 * 1000L
      while (nowMillis() < deadline) {
        val res = try {
          call(BackupHttp.noRedirects, transport, HttpMethod.Post, flow.pollEndpoint) {
            setBody(
                TextContent(parameters { append("token", flow.token) }.formUrlEncode(),
                    ContentType.Application.FormUrlEncoded)
            )
          }
        } catch (e: IOException) {
          null // server not reachable this round: keep polling
        }
        if (res != null) {
          val code = res.status.value
          // A redirect means the token would not go to the checked address: stop polling.
          if (code in 300..399)
              throw IOException(
                  "Nextcloud redirected the sign-in check (HTTP $code). Try again with the server's " +
                      "final address.")
          if (code == 200) {
            val d = json.parseToJsonElement(res.bodyAsText()).jsonObject
            val server =
                normalizeServer(d["server"]?.jsonPrimitive?.content ?: "")
                    ?: throw IOException("Nextcloud returned an invalid address")
            // Confirm the returned credentials against the server before reporting success.
            return verify(
                server,
                d["loginName"]?.jsonPrimitive?.content ?: "",
                d["appPassword"]?.jsonPrimitive?.content ?: "",
                transport,
            )
          }
        }
        delay(2_000)
      }
      throw IOException("Nextcloud sign-in timed out")
    }

    /** Verify credentials and resolve the account's user id (OCS). */
    suspend fun verify(
        server: String,
        loginName: String,
        appPassword: String,
        transport: NextcloudTransport = NextcloudTransport.Direct,
    ): NextcloudAccount {
      requireSafeServer(server)
      val res =
          call(
              BackupHttp.client,
              transport,
              HttpMethod.Get,
              "$server/ocs/v2.php/cloud/user?format=json",
          ) {
            header(HttpHeaders.Authorization, basicAuth(loginName, appPassword))
            header("OCS-APIRequest", "true")
          }
      if (res.status.value == 401) throw BackupAuthException("Wrong username or app password")
      if (res.status.value !in 200..299) throw IOException("Nextcloud error ${res.status.value}")
      // The address is user-typed and server-controlled, so non-conforming reply is foreseeable:
      // return a clear error rather than crash the sign-in flow
      val userId =
          try {
            json
                .parseToJsonElement(res.bodyAsText())
                .jsonObject["ocs"]!!
                .jsonObject["data"]!!
                .jsonObject["id"]!!
                .jsonPrimitive
                .content
          } catch (e: Exception) {
            throw IOException("Nextcloud sent an unexpected user reply")
          }
      return NextcloudAccount(server, loginName, userId, appPassword)
    }
  }
}
