package codes.tashif.paisa.ui.lock

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * The app lock's way in: a fingerprint or face, or the device PIN, pattern or password, through
 * the system's BiometricPrompt on the hosting [FragmentActivity].
 */
class Biometrics(private val activity: FragmentActivity?) {
    private val status: Int =
        activity?.let { BiometricManager.from(it).canAuthenticate(AUTHENTICATORS) }
            ?: BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE

    val available: Boolean get() = status == BiometricManager.BIOMETRIC_SUCCESS

    /** Why the lock can or can't be used, for the settings row and snackbars. */
    val statusMessage: String
        get() = when (status) {
            BiometricManager.BIOMETRIC_SUCCESS -> "Use your fingerprint, face or screen lock to open Paisa"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "Set up a screen lock or biometrics on this device first"
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "A security update is needed before the lock can be used"
            else -> "This device has no biometrics or screen lock to use"
        }

    /**
     * Shows the system prompt. [onSuccess] runs once the user is verified; [onError] gets the
     * prompt's message when it ends without success (cancelled, locked out, …); [onFail] runs on
     * each rejected attempt while the prompt stays open.
     */
    fun authenticate(
        title: String = "Unlock Paisa",
        subtitle: String = "Confirm it's you",
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onFail: () -> Unit = {},
    ) {
        val host = activity ?: return onError(statusMessage)
        val prompt = BiometricPrompt(
            host,
            ContextCompat.getMainExecutor(host),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
                override fun onAuthenticationFailed() = onFail()
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build(),
        )
    }

    private companion object {
        /** Weak biometrics or the device credential: the combination every API level accepts. */
        const val AUTHENTICATORS = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
    }
}

/** Biometrics for the activity hosting this composition. */
@Composable
fun rememberBiometrics(): Biometrics {
    val context = LocalContext.current
    return remember(context) { Biometrics(context.findFragmentActivity()) }
}

private tailrec fun Context.findFragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.findFragmentActivity()
    else -> null
}
