package codes.tashif.paisa.ui.sms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.UnrecognizedSms
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.sms.SmsScanProgress
import codes.tashif.paisa.sms.SmsScanService
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Owns the on-device SMS-inbox scan (import flow, progress, unrecognised-SMS
 * backlog).
 */
class SmsViewModel(
    private val settingsRepository: SettingsRepository,
    private val smsInboxRepository: SmsInboxRepository,
    private val snackbarManager: SnackbarManager,
    private val smsScan: SmsScanService,
) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream running for 5 s after the last collector leaves,
     * so a brief resubscribe, such as a configuration change, doesn't restart it.
     */
    val settings: StateFlow<Settings?> =
        settingsRepository
            .settings
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val smsScanProgress: StateFlow<SmsScanProgress> =
        smsScan
            .scanProgress()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SmsScanProgress())

    /** Number of pending unrecognised SMS. */
    val unrecognizedSmsCount: StateFlow<Int> =
        smsInboxRepository
            .pendingUnrecognizedCount
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** The pending unrecognised-SMS backlog itself. */
    val unrecognizedSms: StateFlow<List<UnrecognizedSms>> =
        smsInboxRepository
            .pendingUnrecognizedSms
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Starts at 0 so the first foreground request is not debounced.
     */
    private var lastForegroundScanRequestAt = 0L

    fun startSmsScan(forceFull: Boolean = false) {
        // The platform check runs before the permission check, so platforms that cannot read SMS
        // get the specific unsupported message instead of a permission prompt.
        if (!smsImportSupported) {
            snackbarManager.show(SMS_UNSUPPORTED_MESSAGE)
            return
        }
        if (!hasReadSmsPermission()) {
            snackbarManager.show("Grant SMS permission to scan your inbox")
            return
        }
        // forceFull is passed through to the service. The snackbar text only reflects which kind
        // of scan was requested.
        smsScan.startScan(forceFull = forceFull)
        snackbarManager.show(if (forceFull) "Full SMS scan started" else "SMS scan started")
    }

    /**
     * Requests a scan when the app comes to the foreground, but only when SMS
     * permission is granted, onboarding is completed and SMS scanning is
     * enabled. Uses [SmsScanService.startScanIfIdle], so a scan already in
     * progress is left alone.
     */
    fun scanSmsOnAppForeground() {
        if (!hasReadSmsPermission()) return
        // Debounce so rapid repeat resume events don't each re-request a scan.
        val now = nowMillis()
        // Debounce window check. Example: resumes at 0 s and 20 s give one request, and a resume
        // at 30 s requests again.
        if (now - lastForegroundScanRequestAt < FOREGROUND_SCAN_DEBOUNCE_MS) return
        // The timestamp is recorded before the settings checks below, so a request skipped because
        // of settings still uses up the 30 s window.
        lastForegroundScanRequestAt = now
        viewModelScope.launch {
            // With no settings stored yet, no scan is requested.
            val settings = settingsRepository.getSettings() ?: return@launch
            if (!settings.onboardingCompleted) return@launch
            if (!settings.smsScanEnabled) return@launch
            smsScan.startScanIfIdle()
        }
    }

    fun cancelSmsScan() {
        smsScan.cancelScan()
        snackbarManager.show("SMS scan cancelled")
    }

    fun markUnrecognizedReviewed(id: Int) {
        viewModelScope.launch {
            smsInboxRepository.markUnrecognizedReviewed(id)
        }
    }

    /**
     * Mark every pending unrecognised `SMS` reviewed at once and report how
     * many were dismissed.
     */
    fun dismissAllUnrecognized() {
        viewModelScope.launch {
            val dismissed = smsInboxRepository.markAllUnrecognizedReviewed()
            // Singular only for exactly 1. Example: 0 gives "Dismissed 0 messages".
            snackbarManager.show("Dismissed $dismissed message${if (dismissed == 1) "" else "s"}")
        }
    }

    /**
     * Sets the `SMS`-scan watermark (`lastSmsScanAt`) to the current timestamp
     * without reading any message content, so the user can mark their inbox
     * as already processed.
     *
     * Does nothing while a scan is in progress, so a partially scanned window
     * is not marked as already scanned.
     */
    fun markInboxScanned() {
        if (smsScanProgress.value.isRunning) return
        viewModelScope.launch {
            settingsRepository.update { it.copy(lastSmsScanAt = nowMillis()) }
            snackbarManager.show("Marked as scanned. Scan new now checks only the last 3 days onward.")
        }
    }

    fun deleteUnrecognized(id: Int) {
        viewModelScope.launch {
            smsInboxRepository.deleteUnrecognized(id)
        }
    }

    private fun hasReadSmsPermission(): Boolean = smsScan.hasReadSmsPermission()

    companion object {
        const val SMS_UNSUPPORTED_MESSAGE = "SMS import needs the Android app. Browsers can't read text messages."

        // In milliseconds, so 30 s.
        private const val FOREGROUND_SCAN_DEBOUNCE_MS = 30_000L
    }
}
