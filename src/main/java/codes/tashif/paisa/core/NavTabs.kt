package codes.tashif.paisa.core

/**
 * Which tabs the user has pinned to the bottom bar.
 *
 * Storage is a comma-joined id list. [REQUIRED] tabs are always present.
 */
object NavTabs {

    const val MAX = 5

    /** Tabs the bar will always render, whatever is stored. */
    val REQUIRED = setOf(AppTab.HOME, AppTab.MORE)

    /**
     * Parse a stored value back into tabs, in [AppTab] declaration order
     * (so the bar's left-to-right order is stable and does not depend on
     * the order the user happened to tick boxes in).
     *
     * Unknown ids are dropped. Required tabs are forced in; the set is then
     * capped at [MAX] keeping required-then-order.
     */
    fun parse(raw: String?): List<AppTab> {
        // Null or blank input yields no known ids, so only the REQUIRED tabs remain.
        val chosen = raw.orEmpty()
            .split(',')
            .mapNotNull { AppTab.fromId(it.trim()) }
            .toSet() + REQUIRED
        // Filtering entries by declaration order also drops duplicates and the stored order.
        val ordered = AppTab.entries.filter { it in chosen }
        if (ordered.size <= MAX) return ordered
        // Over the cap: keep required + the earliest others.
        val others = ordered.filter { it !in REQUIRED }.take(MAX - REQUIRED.size)
        return AppTab.entries.filter { it in REQUIRED || it in others }
    }

    /**
     * The value to store for [tabs] — normalized through [parse] so a
     * hand-written or legacy string can never be persisted back.
     */
    fun serialize(tabs: List<AppTab>): String = parse(tabs.joinToString(",") { it.id })
        .joinToString(",") { it.id }

    /**
     * Toggle [tab] in [current] for the picker. Required tabs are immovable;
     * adding past [MAX] is refused rather than silently evicting another tab.
     */
    fun toggle(current: List<AppTab>, tab: AppTab, on: Boolean): List<AppTab> {
        // Required tabs cannot be switched on or off.
        if (tab in REQUIRED) return current
        if (on && tab in current) return current
        // At the cap, the user must untick a tab before adding another.
        if (on && current.size >= MAX) return current
        // Adding re-sorts into declaration order, while removing keeps the order of current.
        return if (on) AppTab.entries.filter { it in current || it == tab } else current - tab
    }
}
