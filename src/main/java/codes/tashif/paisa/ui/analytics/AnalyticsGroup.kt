package codes.tashif.paisa.ui.analytics

/** An analytics group: a category, a merchant, or an account, identified by its key. */
data class AnalyticsGroup(val kind: Kind, val key: String) {
    /**
     * Equal keys of different kinds remain distinct groups, because data class equality includes
     * kind.
     */
    enum class Kind { CATEGORY, MERCHANT, ACCOUNT }
}
