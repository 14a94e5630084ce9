/*
 * Builds the Android side of BackupLaunchers from three activity-result launchers registered
 * during composition, plus lambdas that start them. Google authorization first asks the
 * authorization client directly, and the consent sheet is launched only when that request needs
 * user action. The sheet's result comes back through authLauncher. A file pick wraps the chosen
 * Uri in a BackupFile for export or restore, and a dismissed picker returns null and does nothing.
 * Each Google outcome ends in either onGoogleAuthorized or onGoogleAuthFailed on the view model.
 */
package codes.tashif.paisa.ui.backup

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import codes.tashif.paisa.backup.BackupFile
import codes.tashif.paisa.backup.BackupNames
import codes.tashif.paisa.backup.GoogleDriveAuth
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes

/**
 * Returns null when the parsed string has no host part, for example a relative string such as
 * "notes".
 */
fun urlHost(url: String): String? = Uri.parse(url).host

/**
 * Wires the Storage Access Framework and the Google authorization flow to the
 * screen.
 *
 * [BackupViewModel.onExternalActivityLaunched] is called right before the
 * Google consent sheet is launched.
 */
@Composable
fun rememberBackupLaunchers(viewModel: BackupViewModel): BackupLaunchers {
    val context = LocalContext.current

    // Result of the Google consent sheet.
    val authLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
            try {
                // Any ApiException from reading the returned intent is reported as a cancellation,
                // whatever its status code.
                val result = Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(res.data)
                viewModel.onGoogleAuthorized(result.accessToken)
            } catch (e: ApiException) {
                viewModel.onGoogleAuthFailed("Google sign-in was cancelled")
            }
        }

    // A user-chosen file to write the backup into.
    val saveLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            uri?.let { viewModel.exportToFile(BackupFile(it)) }
        }

    val restoreLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { viewModel.restoreFromFile(BackupFile(it)) }
        }

    return BackupLaunchers(
        connectGoogle = {
            if (!GoogleDriveAuth.isAvailable(context)) {
                // Without Play services, the authorization client is never called and the user is
                // pointed to the other option.
                viewModel.onGoogleAuthFailed(
                    "Google Drive needs Google Play services. Use Nextcloud instead.",
                )
            } else {
                Identity.getAuthorizationClient(context)
                    .authorize(GoogleDriveAuth.request())
                    .addOnSuccessListener { result ->
                        val pendingIntent = result.pendingIntent
                        // A resolution means the user still has to grant access. The view model is
                        // told just before the consent sheet opens, and the token then arrives
                        // through authLauncher.
                        if (result.hasResolution() && pendingIntent != null) {
                            viewModel.onExternalActivityLaunched()
                            authLauncher.launch(
                                IntentSenderRequest.Builder(pendingIntent.intentSender).build(),
                            )
                        } else {
                            // Access was already granted, so the token is delivered at once
                            // without showing any UI.
                            viewModel.onGoogleAuthorized(result.accessToken)
                        }
                    }
                    .addOnFailureListener { e ->
                        val message =
                            when ((e as? ApiException)?.statusCode) {
                                // A DEVELOPER_ERROR status gets a setup message. Any other
                                // failure, including an exception that is not an ApiException,
                                // shows its message, or "unknown error" when it has none.
                                CommonStatusCodes.DEVELOPER_ERROR ->
                                    "Google sign-in isn't set up for this build of Paisa"
                                else ->
                                    "Couldn't reach Google: ${e.message ?: "unknown error"}"
                            }
                        viewModel.onGoogleAuthFailed(message)
                    }
            }
        },
        saveToFile = { saveLauncher.launch(BackupNames.forTime(System.currentTimeMillis())) },
        restoreFromFile = {
            restoreLauncher.launch(arrayOf("*/*"))
        },
        openUrl = { url ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        },
    )
}
