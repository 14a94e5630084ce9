/*
 * Keeps backup files and sync files in the hidden appDataFolder of the user's Google Drive, using
 * plain HTTP requests to the Drive REST API. Every Drive request goes through call, which attaches
 * the bearer token, retries rate-limit and server errors, and turns other failures into
 * IOException, BackupAuthException or the private RemoteMissing. Backups and sync files share one
 * folder, so list and listSync tell them apart by file name. The sync methods hand off to the
 * backup upload, download and delete. The companion's email and revoke take a raw token and send
 * their own requests without call.
 */
package codes.tashif.paisa.backup

import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.platform.parseDate
import codes.tashif.paisa.platform.randomHexId
import codes.tashif.paisa.sync.SyncFileNames
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.formUrlEncode
import io.ktor.http.parameters
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Backup storage in the hidden appDataFolder of the user's Google Drive, over the raw REST API:
 * uploadType=multipart for single-request uploads, spaces=appDataFolder for the listing, and
 * 401s surface as [BackupAuthException].
 */
class GoogleDriveStore(private val tokens: DriveTokens) : BackupStore {

    /**
     * Reads one page of at most 100 files, with the 'paisa-sync-' exclusion hand-encoded into the
     * query, then keeps only names BackupNames accepts. Files with no id or name are dropped, and
     * a missing size becomes 0. createdAt prefers the time encoded in the name over Drive's
     * createdTime, falling back to 0. The list is sorted again because that time can differ from
     * Drive's createdTime order.
     */
    override suspend fun list(): List<RemoteBackup> =
        files(call(HttpMethod.Get, "$API/files?spaces=appDataFolder&fields=files(id,name,size,createdTime)" +
            "&q=not%20name%20contains%20%27paisa-sync-%27" +
            "&orderBy=createdTime%20desc&pageSize=100").bodyAsText())
            .filter { f -> f.str("name")?.let { BackupNames.isBackup(it) } == true }
            .mapNotNull { f ->
                val id = f.str("id") ?: return@mapNotNull null
                val name = f.str("name") ?: return@mapNotNull null
                RemoteBackup(
                    id = id,
                    name = name,
                    sizeBytes = f.str("size")?.toLongOrNull() ?: 0,
                    createdAt = BackupNames.timeOf(name)
                        ?: f.str("createdTime")?.let(::parseRfc3339)
                        ?: 0,
                )
            }
            .sortedByDescending { it.createdAt }

    /**
     * Builds a multipart/related body by hand: a JSON metadata part naming appDataFolder as
     * parent, then the raw bytes. Drive needs both in one request for uploadType=multipart.
     */
    override suspend fun upload(name: String, bytes: ByteArray): RemoteBackup {
        val meta = buildJsonObject {
            put("name", name)
            putJsonArray("parents") { add("appDataFolder") }
        }.toString()
        // The random hex suffix makes it unlikely that the boundary text also appears inside the
        // uploaded bytes.
        val boundary = "paisa" + randomHexId()
        // Each part starts with a CRLF-prefixed delimiter line. The body ends with the closing
        // delimiter, which has a trailing "--".
        val body = (
            "--$boundary\r\n" +
                "Content-Type: application/json; charset=UTF-8\r\n\r\n" +
                "$meta\r\n" +
                "--$boundary\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n"
            ).encodeToByteArray() + bytes + "\r\n--$boundary--\r\n".encodeToByteArray()
        val response = call(
            HttpMethod.Post,
            "$UPLOAD/files?uploadType=multipart&fields=id,name,size,createdTime",
        ) { setBody(ByteArrayContent(body, ContentType.parse("multipart/related; boundary=$boundary"))) }
        // If the response has no name or size, the requested name and the local byte count are
        // used. The time comes from the name, or else the current clock.
        val f = json.parseToJsonElement(response.bodyAsText()).jsonObject
        return RemoteBackup(
            id = f.str("id") ?: throw IOException("Google Drive returned no file id"),
            name = f.str("name") ?: name,
            sizeBytes = f.str("size")?.toLongOrNull() ?: bytes.size.toLong(),
            createdAt = BackupNames.timeOf(name) ?: nowMillis(),
        )
    }

    /**
     * alt=media returns the file content instead of its metadata. A missing file fails with
     * RemoteMissing, which is an IOException.
     */
    override suspend fun download(backup: RemoteBackup): ByteArray =
        call(HttpMethod.Get, "$API/files/${backup.id}?alt=media").bodyAsBytes()

    override suspend fun delete(backup: RemoteBackup) {
        // A 404 counts as success, so deleting twice is harmless. Any other failure still
        // propagates.
        try {
            call(HttpMethod.Delete, "$API/files/${backup.id}")
        } catch (gone: RemoteMissing) {
            // Already gone: nothing to delete.
        }
    }

    // Sync files live in the same appDataFolder as backups; the name prefix separates them.
    override suspend fun listSync(): List<RemoteBackup> {
        // Follows nextPageToken until Drive returns none, collecting up to 1000 files per page.
        // createdAt stays 0 because createdTime is not requested.
        val found = mutableListOf<RemoteBackup>()
        var pageToken: String? = null
        do {
            // URLBuilder encodes the query parameters, unlike the pre-encoded URL in list.
            val url = URLBuilder("$API/files").apply {
                with(parameters) {
                    append("spaces", "appDataFolder")
                    append("q", "name contains 'paisa-sync-' and trashed = false")
                    append("fields", "nextPageToken,files(id,name,size)")
                    append("pageSize", "1000")
                    if (pageToken != null) append("pageToken", pageToken)
                }
            }.buildString()
            val root = json.parseToJsonElement(call(HttpMethod.Get, url).bodyAsText()).jsonObject
            for (f in (root["files"] as? JsonArray).orEmpty()) {
                val file = f.jsonObject
                val name = file.str("name") ?: continue
                // "name contains" is a substring match, so the exact sync file name format is
                // checked again here.
                if (!SyncFileNames.isSyncFile(name)) continue
                // A file without an id is skipped through the continue inside the argument list.
                found += RemoteBackup(
                    id = file.str("id") ?: continue,
                    name = name,
                    sizeBytes = file.str("size")?.toLongOrNull() ?: 0,
                    createdAt = 0,
                )
            }
            // A blank token is treated like a missing one, which ends the loop.
            pageToken = root.str("nextPageToken")?.takeIf { it.isNotBlank() }
        } while (pageToken != null)
        return found
    }

    override suspend fun uploadSync(name: String, bytes: ByteArray): RemoteBackup =
        upload(name, bytes)

    override suspend fun downloadSync(file: RemoteBackup): ByteArray = download(file)

    override suspend fun deleteSync(file: RemoteBackup) = delete(file)

    /**
     * One API call with a fresh token, retrying 429/5xx with backoff. The token is fetched once
     * per call and reused by the retries; a 401 is surfaced as [BackupAuthException].
     */
    private suspend fun call(
        method: HttpMethod,
        url: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        // The token is fetched once before the loop. If it expires during backoff, the retry gets
        // a 401 and fails with BackupAuthException.
        val token = tokens.token()
        var attempt = 0
        while (true) {
            val response = try {
                BackupHttp.client.request {
                    this.url(url)
                    this.method = method
                    header("Authorization", "Bearer $token")
                    block()
                }
            } catch (abort: IOException) {
                throw abort // Already an IOException, passed on as it is.
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                throw IOException(e.message?.takeIf { it.isNotBlank() } ?: "Couldn't reach Google Drive")
            }
            val status = response.status.value
            // The 403 check reads only the first 4096 characters of the body. A 403 without
            // storageQuotaExceeded falls through to the generic error.
            when {
                status in 200..299 -> return response
                status == 401 -> throw BackupAuthException("Google Drive access expired. Connect it again.")
                // RemoteMissing is private, so outside callers see a plain IOException. Only
                // delete treats it specially.
                status == 404 -> throw RemoteMissing()
                // A full Google account gets its own message.
                status == 403 && "storageQuotaExceeded" in response.bodyAsText().take(4096) ->
                    throw IOException("Your Google storage is full")
                (status == 429 || status >= 500) && attempt < 3 -> {
                    // The delay is 1000 shifted left by attempt: 2s, 4s, then 8s. After a fourth
                    // failing response, attempt is 3, and that response throws. That makes at most
                    // four requests in all.
                    attempt++
                    delay(1_000L shl attempt)
                }
                else -> throw IOException("Google Drive error $status")
            }
        }
    }

    /**
     * A missing or non-array "files" field gives an empty list.
     */
    private fun files(body: String): List<JsonObject> =
        (json.parseToJsonElement(body).jsonObject["files"] as? JsonArray).orEmpty().map { it.jsonObject }

    /**
     * Returns the text of a primitive, so a numeric size and a string size both parse.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content

    // RFC 3339 timestamp → epoch millis, to the second (fraction and "Z" dropped).
    private fun parseRfc3339(value: String): Long? =
        parseDate(value.substringBefore('.').removeSuffix("Z"), "yyyy-MM-dd'T'HH:mm:ss", true, true)

    private class RemoteMissing : IOException("Backup not found on Google Drive")

    /**
     * These helpers skip call, so no retries, status mapping or token refresh apply to them.
     */
    companion object {
        private const val API = "https://www.googleapis.com/drive/v3"
        private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3"
        private val json = Json { ignoreUnknownKeys = true }

        // The Google account's email, or null if it can't be read.
        suspend fun email(token: String): String? = try {
            // Any non-2xx status, a blank or absent email, or any thrown exception gives null.
            val response = BackupHttp.client.request {
                url("https://www.googleapis.com/oauth2/v3/userinfo")
                header("Authorization", "Bearer $token")
            }
            if (response.status.value !in 200..299) null
            else (json.parseToJsonElement(response.bodyAsText()).jsonObject["email"] as? JsonPrimitive)
                ?.content?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }

        // Revokes the token with Google. Best-effort: failures are ignored.
        suspend fun revoke(token: String) {
            try {
                // The token goes in a form-encoded body. The response status is not checked, so a
                // rejected revocation is also silent.
                BackupHttp.client.request {
                    url("https://oauth2.googleapis.com/revoke")
                    method = HttpMethod.Post
                    setBody(TextContent(
                        parameters { append("token", token) }.formUrlEncode(),
                        ContentType.Application.FormUrlEncoded,
                    ))
                }
            } catch (e: Exception) { /* revocation is best-effort */ }
        }
    }
}
