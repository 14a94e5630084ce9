/*
 * Immutable set of transaction filters, where empty sets and nulls mean the filter is unused.
 * Derived properties count the active filter groups, and the helpers return copies with all date
 * or all amount fields cleared.
 */
package codes.tashif.paisa.ui.home

data class TxFilters(
    val type: String? = null,
    val categoryIds: Set<Int> = emptySet(),
    val accountIds: Set<Int> = emptySet(),
    val sources: Set<String> = emptySet(),
    val datePreset: DatePreset? = null,
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val minAmount: Double? = null,
    val maxAmount: Double? = null,
) {
    /**
     * True when a preset or dateFrom is set; dateTo is not checked here.
     */
    val hasDate: Boolean get() = datePreset != null || dateFrom != null
    val hasAmount: Boolean get() = minAmount != null || maxAmount != null
    /**
     * Counts groups, not values: three category ids plus both amount bounds give 2.
     */
    val activeCount: Int
        get() = listOf(
            type != null,
            categoryIds.isNotEmpty(),
            accountIds.isNotEmpty(),
            sources.isNotEmpty(),
            hasDate,
            hasAmount,
        ).count { it }
    val isActive: Boolean get() = activeCount > 0

    /**
     * Clears the preset and both bounds together, so hasDate becomes false.
     */
    fun withoutDate() = copy(datePreset = null, dateFrom = null, dateTo = null)
    fun withoutAmount() = copy(minAmount = null, maxAmount = null)
}
