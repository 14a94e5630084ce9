/*
 * Lets a (Long, Long) -> Unit callback set the ViewModel's custom analytics range, end exclusive.
 */
package codes.tashif.paisa.ui.analytics

internal class AnalyticsCustomRangeSetter(private val viewModel: AnalyticsViewModel) : (Long, Long) -> Unit {
    override fun invoke(startMillis: Long, endExclusiveMillis: Long) =
        viewModel.setAnalyticsCustomRange(startMillis, endExclusiveMillis)
}
