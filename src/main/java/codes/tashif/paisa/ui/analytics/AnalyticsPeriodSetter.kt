package codes.tashif.paisa.ui.analytics

/** Routes a period chip to the ViewModel. */
internal class AnalyticsPeriodSetter(private val viewModel: AnalyticsViewModel) : (AnalyticsPeriod) -> Unit {
    /**
     * Forwards each chip choice unchanged; no period is filtered or validated here.
     */
    override fun invoke(period: AnalyticsPeriod) = viewModel.setAnalyticsPeriod(period)
}
