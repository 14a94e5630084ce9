package codes.tashif.paisa.ui.analytics

/** Which period the Analytics screen is viewing. */
enum class AnalyticsPeriod { MONTH, YEAR, CUSTOM }
