package codes.tashif.paisa.data.repository

/**
 * Scales every amount by `newPaise / oldPaise`. The scaled parts are floored and the leftover
 * paise are handed out by remainder (ties broken by id), so the parts always add up to the
 * half-up-rounded scaled total.
 */
object SplitScaling {

    /**
     * @param entries ids and their current paise amounts
     * @param newPaise the replacement amount
     * @param oldPaise the amount being replaced; must be positive
     */
    fun scale(
        entries: List<Pair<Int, Long>>,
        newPaise: Long,
        oldPaise: Long,
    ): Map<Int, Long> {
        class Part(val id: Int, val floor: Long, val remainder: Long)

        // A zero divisor would make floorDiv throw.
        require(oldPaise > 0L) { "oldPaise must be positive" }
        if (entries.isEmpty()) return emptyMap()

        val currentTotal = entries.sumOf { (_, paise) -> paise }
        // Rounds the summed total, not each part. For example, three parts of 1 scaled by 2/3 each
        // floor to 0 with remainder 2, and the target is 2.
        val targetTotal = roundHalfUp(currentTotal * newPaise, oldPaise)

        val parts = entries.map { (id, paise) ->
            val scaled = paise * newPaise
            // floorMod keeps remainders in 0 until oldPaise even for negative amounts, so sorting
            // by remainder stays consistent.
            Part(id, Math.floorDiv(scaled, oldPaise), Math.floorMod(scaled, oldPaise))
        }
        var remainingPaise = targetTotal - parts.sumOf(Part::floor)
        val allocation = parts.associate { it.id to it.floor }.toMutableMap()
        var index = 0

        if (remainingPaise > 0L) {
            val byHighestRemainder = parts.sortedWith(
                compareByDescending<Part> { it.remainder }.thenBy(Part::id),
            )
            while (remainingPaise > 0L) {
                // Leftover here is at most entries.size, so no part gains more than one paisa.
                val part = byHighestRemainder[index % byHighestRemainder.size]
                allocation[part.id] = allocation.getValue(part.id) + 1L
                remainingPaise--
                index++
            }
        } else if (remainingPaise < 0L) {
            val byLowestRemainder = parts.sortedWith(
                compareBy<Part> { it.remainder }.thenBy(Part::id),
            )
            while (remainingPaise < 0L) {
                val part = byLowestRemainder[index % byLowestRemainder.size]
                allocation[part.id] = allocation.getValue(part.id) - 1L
                remainingPaise++
                index++
            }
        }

        return allocation
    }

    private fun roundHalfUp(numerator: Long, denominator: Long): Long {
        val floor = Math.floorDiv(numerator, denominator)
        val doubledRemainder = 2 * Math.floorMod(numerator, denominator)
        return when {
            doubledRemainder > denominator -> floor + 1L
            doubledRemainder < denominator -> floor
            // Exact halves round up for non-negative numerators and down otherwise.
            numerator >= 0L -> floor + 1L
            else -> floor
        }
    }
}
