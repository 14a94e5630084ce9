package codes.tashif.paisa.ui.debts.split

import kotlin.math.abs

/**
 * The whole split state for one bill. Per-person numbers are keyed by
 * [SplitPerson.key]; the literal key [ME_KEY] is your own split line.
 * Amount text maps keep the raw entered text per key.
 */
data class SplitPlan(
    val people: List<SplitPerson> = emptyList(),
    val includeMe: Boolean = true,
    val mode: SplitMode = SplitMode.EQUAL,
    val customText: Map<String, String> = emptyMap(),
    val percentText: Map<String, String> = emptyMap(),
    val items: List<BillItem> = emptyList()
) {
    /**
     * Your own key always comes last, after the people in list order.
     */
    val keys: List<String> get() =
        people.map { it.key } + if (includeMe) listOf(ME_KEY) else emptyList()

    val itemsTotal: Double get() = toPaise(items.sumOf { it.amount })

    /** Sum of the parsed percentages over every key. */
    val percentTotal: Double get() = keys.sumOf { percentOf(it) }

    /**
     * Matching is by key, so new names differing only in case or surrounding spaces count as one
     * person.
     */
    fun has(person: SplitPerson): Boolean = people.any { it.key == person.key }

    fun toggle(person: SplitPerson): SplitPlan =
        if (has(person)) copy(people = people.filterNot { it.key == person.key })
        else copy(people = people + person)

    companion object {
        const val ME_KEY = "me"

        /**
         * Rebuilds a plan from saved shares. Shares that match an equal
         * split (with or without you) become EQUAL; anything else lands
         * in CUSTOM with each amount, and any remainder goes to you.
         */
        fun fromShares(total: Double, shares: List<Pair<SplitPerson, Double>>): SplitPlan {
            val people = shares.map { it.first }
            if (people.isEmpty()) return SplitPlan()
            val all = shares.map { it.second }
            // Try an equal split including you first, then one without you.
            for (withMe in listOf(true, false)) {
                val equal = equalShares(total, people.size + if (withMe) 1 else 0)
                // Only the first people.size equal shares are compared, so your own slot is never
                // checked. The tolerance is under half a paisa.
                if (equal.take(people.size).zip(all).all { (a, b) -> abs(a - b) < 0.005 }) {
                    return SplitPlan(people = people, includeMe = withMe)
                }
            }
            // If saved shares reach or exceed the total, nothing is left and you are left out.
            val myShare = toPaise(total - all.sum())
            val custom = buildMap {
                shares.forEach { (p, a) -> put(p.key, plain(a)) }
                if (myShare > 0) put(ME_KEY, plain(myShare))
            }
            return SplitPlan(people = people, includeMe = myShare > 0, mode = SplitMode.CUSTOM, customText = custom)
        }
    }
}
