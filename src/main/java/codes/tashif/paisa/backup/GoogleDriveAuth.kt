package codes.tashif.paisa.backup

import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android connection flow for Google Drive. Tokens are acquired silently;
 * a result that needs user interaction is reported as an auth error.
 * A token is fetched fresh per call.
 */
object GoogleDriveAuth {

    fun isAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS

    /** Silently acquires a Drive access token, or throws if interaction is required. */
    suspend fun silentToken(context: Context): String = withContext(Dispatchers.IO) {
        val result = try {
            // Tasks.await blocks, hence the IO dispatcher; applicationContext avoids holding an
            // Activity.
            Tasks.await(
                Identity.getAuthorizationClient(context.applicationContext)
                    .authorize(request()),
                30,
                TimeUnit.SECONDS,
            )!!
        } catch (_: Exception) {
            // A timeout after 30 seconds and any other await failure surface as this auth error.
            throw BackupAuthException("Google sign-in failed. Connect Google Drive again.")
        }
        // A resolution means user consent is needed, which this silent path cannot show.
        if (result.hasResolution()) {
            throw BackupAuthException("Google Drive access expired. Connect it again.")
        }
        result.accessToken
            ?: throw BackupAuthException("Google returned no access token")
    }

    /** A store that fetches a fresh silent token per request. */
    fun store(context: Context): GoogleDriveStore =
        GoogleDriveStore(DriveTokens { silentToken(context.applicationContext) })

    suspend fun email(token: String): String? = GoogleDriveStore.email(token)

    suspend fun revoke(token: String) {
        GoogleDriveStore.revoke(token)
    }

    /**
     * Silent authorization succeeds only for already granted scopes, so consent must use this same
     * list.
     */
    fun request(): AuthorizationRequest = AuthorizationRequest.builder()
        .setRequestedScopes(listOf(Scope(SCOPE_APPDATA), Scope(SCOPE_EMAIL)))
        .build()

    /**
     * Limits access to the app's hidden app data folder in Drive.
     */
    private const val SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata"
    private const val SCOPE_EMAIL = "email"
}
