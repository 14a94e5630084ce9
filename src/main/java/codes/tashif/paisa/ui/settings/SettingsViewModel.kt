/*
 * Backs the settings screen. It turns repository flows into StateFlows that the UI observes and
 * writes each setting change through a coroutine in viewModelScope. Exports of CSV, PDF and backup
 * archives share one progress flag, and each reports its result through a callback. All observed
 * flows use WhileSubscribed(5000), so collection goes on for five seconds after the last collector
 * leaves, which lets a quick recreation of the screen skip restarting the upstream.
 */
package codes.tashif.paisa.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.backup.BackupService
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.core.NavTabs
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.export.ExportSink
import codes.tashif.paisa.export.TransactionExporter
import codes.tashif.paisa.sms.SmsScanProgress
import codes.tashif.paisa.sms.SmsScanService
import codes.tashif.paisa.ui.ai.AiSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    private val privacySession: PrivacySession,
    private val snackbarManager: SnackbarManager,
    aiRepository: AiRepository,
    private val exporter: TransactionExporter,
    categoryRepository: CategoryRepository,
    transactionRepository: TransactionRepository,
    smsInboxRepository: SmsInboxRepository,
    smsScan: SmsScanService,
    private val backups: BackupService,
) : ViewModel() {

    /**
     * Stays null until the repository's first emission, so the UI can tell "not loaded yet" apart
     * from real settings.
     */
    val settings: StateFlow<Settings?> =
        settingsRepository.settings
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Every new category list is reduced to its size, and the value is 0 before the first list
     * arrives; the two counts below work the same way.
     */
    val categoryCount: StateFlow<Int> =
        categoryRepository.getAllCategories()
            .map { it.size }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val merchantRuleCount: StateFlow<Int> =
        categoryRepository.getAllMerchantMappings()
            .map { it.size }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val transactionCount: StateFlow<Int> =
        transactionRepository.allTransactions
            .map { it.size }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * The repository already supplies a count here, so no mapping is needed.
     */
    val unrecognizedSmsCount: StateFlow<Int> =
        smsInboxRepository.pendingUnrecognizedCount
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /** Progress of the SMS scan. */
    val smsScanProgress: StateFlow<SmsScanProgress> =
        smsScan.scanProgress()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SmsScanProgress())

    /** Summary of the AI ladders, providers and catalog. */
    val aiSummary: StateFlow<AiSummary> =
        combine(aiRepository.ladders, aiRepository.providers, aiRepository.catalog) {
            // combine emits only once all three AI flows have produced a value, and until then
            // observers see the default AiSummary().
            ladder, providers, catalog -> AiSummary.of(ladder, providers, catalog)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AiSummary())

    fun showSnackbar(message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
        snackbarManager.show(message, actionLabel, onAction)
    }

    /**
     * This stores the given object exactly as passed, while the setters below hand a transform to
     * update, so only their one field changes on the stored value.
     */
    fun updateSettings(settings: Settings) {
        viewModelScope.launch {
            settingsRepository.update(settings)
        }
    }

    fun setCurrency(symbol: String) {
        viewModelScope.launch {
            settingsRepository.update { it.copy(currency = symbol) }
        }
    }

    fun setNavTabs(tabs: List<AppTab>) {
        viewModelScope.launch {
            // The tab list is stored in the form that NavTabs.serialize produces, not as a list.
            settingsRepository.update { it.copy(navTabs = NavTabs.serialize(tabs)) }
        }
    }

    fun setHideBalancesByDefault(hide: Boolean) {
        viewModelScope.launch {
            // Push to the privacy session only after the update actually persisted.
            if (settingsRepository.update { it.copy(hideBalancesByDefault = hide) }) {
                privacySession.set(hide)
            }
        }
    }

    fun setBiometricLockEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.update { it.copy(biometricEnabled = enabled) }
        }
    }


    /**
     * This one flag is shared by all three export functions, each of which sets it before
     * launching its work and clears it after.
     */
    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting.asStateFlow()

    fun exportTransactionsToCsv(sink: ExportSink, onComplete: (Boolean) -> Unit) {
        // It is set synchronously, before the launch, so the UI sees the busy state at once rather
        // than after the coroutine starts.
        _isExporting.value = true
        viewModelScope.launch {
            val success = exporter.writeCsv(sink)
            _isExporting.value = false
            // onComplete runs inside viewModelScope, on the main dispatcher, only after the flag
            // has been cleared.
            onComplete(success)
        }
    }

    /** Whether backups are encrypted. */
    val backupEncrypted: Boolean get() = backups.loadConfig().encrypted

    /**
     * Writes a full backup archive to a pre-created [sink], closing the sink afterwards.
     */
    fun exportBackupFile(sink: ExportSink, onComplete: (Boolean) -> Unit) {
        _isExporting.value = true
        viewModelScope.launch {
            // success is true only if the write returns normally; any Exception from creating or
            // writing the archive turns into false.
            val success = try {
                sink.write(backups.createArchive())
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            } finally {
                // The sink is closed on both outcomes, before the flag is cleared and the callback
                // runs.
                sink.close()
            }

            _isExporting.value = false
            onComplete(success)
        }
    }

    fun exportTransactionsToPdf(sink: ExportSink, onComplete: (Boolean) -> Unit) {
        _isExporting.value = true
        viewModelScope.launch {
            val success = exporter.writePdf(sink)
            _isExporting.value = false
            onComplete(success)
        }
    }
}
