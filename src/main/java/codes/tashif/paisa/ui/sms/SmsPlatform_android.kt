/*
 * Tracks whether READ_SMS, RECEIVE_SMS and, on API 33 and up, POST_NOTIFICATIONS are granted, and
 * exposes them through an SmsPermissions object. Each flag is checked once when first composed and
 * is updated only by the permission-request callback. Calling request() first notifies the caller,
 * then asks for all the permissions in one system dialog; when the result arrives,
 * onReadSmsGranted runs if READ_SMS ended up granted.
 */
package codes.tashif.paisa.ui.sms

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

internal val smsImportSupported: Boolean = true

@Composable
internal fun rememberSmsPermissions(
    onExternalActivityLaunched: () -> Unit,
    onReadSmsGranted: () -> Unit,
): SmsPermissions {
    val context = LocalContext.current
    
    // Initial states
    val hasReadSms = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_SMS,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val hasReceiveSms = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECEIVE_SMS,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Below API 33 notifications need no runtime permission, so the flag starts as true.
    val hasNotifications = remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        hasReadSms.value = results[Manifest.permission.READ_SMS] == true || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_SMS,
        ) == PackageManager.PERMISSION_GRANTED
        hasReceiveSms.value = results[Manifest.permission.RECEIVE_SMS] == true || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECEIVE_SMS,
        ) == PackageManager.PERMISSION_GRANTED
        // On older APIs the flag keeps its initial value of true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotifications.value = results[Manifest.permission.POST_NOTIFICATIONS] == true || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        }
        // This runs after every request while READ_SMS is granted, including when it was already
        // granted.
        if (hasReadSms.value) onReadSmsGranted()
    }

    return object : SmsPermissions {
        /**
         * The getters read the state on each access, so composables that read them recompose when
         * the callback changes a value.
         */
        override val hasReadSms: Boolean get() = hasReadSms.value
        override val hasReceiveSms: Boolean get() = hasReceiveSms.value
        override val hasNotifications: Boolean get() = hasNotifications.value

        override fun request() {
            val perms = buildList {
                add(Manifest.permission.READ_SMS)
                add(Manifest.permission.RECEIVE_SMS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }.toTypedArray()
            // The caller is told before the system permission activity opens.
            onExternalActivityLaunched()
            launcher.launch(perms)
        }
    }
}
