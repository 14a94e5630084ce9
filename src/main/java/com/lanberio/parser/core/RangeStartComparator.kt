package com.lanberio.parser.core

import kotlin.comparisons.compareValues

// Orders (range, value) pairs by the start of their range.
class RangeStartComparator<T> : Comparator<T> {

    /**
     * Equal range starts tie; anything other than a Pair with an IntRange first throws.
     */
    override fun compare(
        o1: T,
        o2: T
    ) = compareValues(
        ((o1 as Pair<*, *>).first as IntRange).first,
        ((o2 as Pair<*, *>).first as IntRange).first
    )

}
