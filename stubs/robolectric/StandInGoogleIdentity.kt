package codes.tashif.paisa.backup

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google sign-in through Play services (what [GoogleDriveAuth] and the Drive consent
 * screen call), which a Robolectric run doesn't have: register with
 * `@Config(shadows = [StandInGoogleIdentity::class, StandInGoogleApiAvailability::class])`.
 * Authorization is granted at once for the requested scopes with one access token per run, which
 * the Drive stand-in (`stubs/GoogleDriveServer.java`) accepts.
 */
@Implements(Identity::class)
class StandInGoogleIdentity {
    companion object {
        val accessToken = "stand-in-" + UUID.randomUUID()

        private val client = Proxy.newProxyInstance(
            AuthorizationClient::class.java.classLoader,
            arrayOf(AuthorizationClient::class.java),
        ) { _, method, args ->
            when (method.name) {
                "authorize" -> Tasks.forResult(
                    AuthorizationResult(
                        null, accessToken, null,
                        (args[0] as AuthorizationRequest).requestedScopes.map { it.scopeUri }, null, null,
                    ),
                )
                "revokeAccess", "clearToken" -> Tasks.forResult<Void>(null)
                else -> throw UnsupportedOperationException(method.name)
            }
        } as AuthorizationClient

        @JvmStatic
        @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient = client

        @JvmStatic
        @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient = client
    }
}

/** Play services count as present, so [GoogleDriveAuth.isAvailable] offers Google Drive. */
@Implements(GoogleApiAvailability::class)
class StandInGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
