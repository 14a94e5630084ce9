package codes.tashif.paisa.ui.analytics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.PaisaCalendar

import java.util.Calendar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class AnalyticsViewModel(
    transactionRepository: TransactionRepository,
    settingsRepository: SettingsRepository,
    privacySession: PrivacySession,
    private val navigator: AppNavigator,
) : ViewModel() {

    /**
     * Collection continues for 5 s after the last subscriber leaves, so a brief gap in collectors
     * does not restart the query.
     */
    val transactions: StateFlow<List<TransactionWithDetails>> = transactionRepository.allTransactions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Null until settings first emit.
     */
    val settings: StateFlow<Settings?> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val balancesHidden: StateFlow<Boolean> = privacySession.balancesHidden

    /** The selected analytics period. */
    private val _analyticsPeriod = MutableStateFlow(AnalyticsPeriod.MONTH)
    val analyticsPeriod: StateFlow<AnalyticsPeriod> = _analyticsPeriod.asStateFlow()

    /** How many windows back the analytics window sits. A period change or a new custom
     *  range resets it to 0. */
    private val _analyticsOffset = MutableStateFlow(0)
    val analyticsOffset: StateFlow<Int> = _analyticsOffset.asStateFlow()

    /** The selected group, used as a cross-filter; null when none is selected. */
    private val _analyticsGroup = MutableStateFlow<AnalyticsGroup?>(null)
    val analyticsGroup: StateFlow<AnalyticsGroup?> = _analyticsGroup.asStateFlow()

    /** The custom range as start and end timestamps in millis. */
    private val _analyticsCustom = MutableStateFlow(defaultCustomRange())
    val analyticsCustom: StateFlow<Pair<Long, Long>> = _analyticsCustom.asStateFlow()

    /** Whether the selected group shows all history; reset whenever the group changes. */
    private val _groupAllTime = MutableStateFlow(false)
    val groupAllTime: StateFlow<Boolean> = _groupAllTime.asStateFlow()

    fun setAnalyticsPeriod(period: AnalyticsPeriod) {
        // Choosing the same period again keeps the current offset.
        if (_analyticsPeriod.value == period) return
        _analyticsPeriod.value = period
        _analyticsOffset.value = 0
    }

    /** Step the analytics window within the current period, never past the present. On CUSTOM
     *  the custom range moves by its own width plus one minute instead. */
    fun shiftAnalytics(by: Int) {
        if (_analyticsPeriod.value == AnalyticsPeriod.CUSTOM) {
            val (start, end) = _analyticsCustom.value
            // The end sits at 23:59, so adding one minute makes the width whole days. For example,
            // the default 7-day range gives exactly 7 days. A positive value of by moves the range
            // earlier, by one width per step.
            val width = end + 60_000L - start
            _analyticsCustom.value = (start - by * width) to (end - by * width)
            return
        }
        // The offset stops at 0, which is the present window.
        _analyticsOffset.value = (_analyticsOffset.value + by).coerceAtLeast(0)
    }

    /** Applies a custom range (auto-orders if given backwards). */
    fun setAnalyticsCustomRange(start: Long, end: Long) {
        // An end equal to start is kept as given.
        _analyticsCustom.value = if (end >= start) start to end else end to start
        _analyticsOffset.value = 0
    }

    fun setGroupAllTime(allTime: Boolean) { _groupAllTime.value = allTime }

    /** Selecting a different group resets the all-history view. */
    fun openAnalyticsGroup(group: AnalyticsGroup?) {
        // Compare before assigning, or the reset could never see a change.
        if (group != _analyticsGroup.value) _groupAllTime.value = false
        _analyticsGroup.value = group
    }

    fun openTransaction(id: Int) = navigator.openTransaction(id)

    /** Default a fresh custom window to the last 7 days. */
    private fun defaultCustomRange(): Pair<Long, Long> {
        // Today's end is 23:59:00.000.
        val end = PaisaCalendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // The copy starts six days before today at 00:00. Seconds are already zero, so the range
        // is seven calendar days including today.
        val start = end.clone().apply {
            add(Calendar.DAY_OF_MONTH, -6)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        }
        return start.timeInMillis to end.timeInMillis
    }
}
