/*
 * Lets an (Int) -> Unit callback shift analytics through the ViewModel.
 */
package codes.tashif.paisa.ui.analytics

internal class AnalyticsShifter(private val viewModel: AnalyticsViewModel) : (Int) -> Unit {
    override fun invoke(step: Int) = viewModel.shiftAnalytics(step)
}
