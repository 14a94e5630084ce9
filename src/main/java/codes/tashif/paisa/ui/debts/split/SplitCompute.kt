package codes.tashif.paisa.ui.debts.split

import codes.tashif.paisa.data.repository.DebtShare
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Divide `total` into `count` parts that are each a whole number of paise and add up to `total`
 * exactly — the remainder paise go one-per-share to the first shares so nothing is lost to rounding.
 * A 100 ÷ 3 split becomes 33.34 / 33.33 / 33.33, never 99.99.
 */
fun equalShares(total: Double, count: Int): List<Double> {
    // A zero or negative count gives no shares, so callers must not index into the result.
    if (count <= 0) return emptyList()
    val paise = (total * 100).roundToLong()
    val base = paise / count
    val extra = paise % count
    // Example: 10000 paise over 3 gives base 3333 and extra 1, so the shares are 33.34, 33.33 and
    // 33.33.
    return List(count) { i -> (base + if (i < extra) 1 else 0) / 100.0 }
}

/**
 * Turn a [SplitPlan] + the bill total into shares.
 *
 * Whatever the plan fails to assign is reported as [SplitOutcome.left] rather than silently
 * dropped or dumped on anyone.
 */
fun SplitPlan.compute(total: Double?): SplitOutcome {
    // Shares are still computed for a missing or non-positive total; the problem check below
    // reports NO_TOTAL.
    val t = (total ?: 0.0).let { if (it > 0) it else 0.0 }

    val out = when (mode) {
        SplitMode.EQUAL -> {
            val n = people.size + if (includeMe) 1 else 0
            val each = equalShares(t, n)
            val shares = people.mapIndexed { i, p -> SplitShare(p, each[i]) }
            // Your share takes the last slot, so any extra paise from the remainder go to the
            // other people first.
            SplitOutcome(shares, myShare = if (includeMe && each.isNotEmpty()) each.last() else 0.0, left = 0.0, problem = null)
        }
        SplitMode.CUSTOM -> {
            val shares = people.map { p -> SplitShare(p, amountOf(p.key)) }
            val me = if (includeMe) amountOf(SplitPlan.ME_KEY) else 0.0
            val assigned = shares.sumOf { it.amount }
            // Typed amounts can add up to more than the total, which makes left negative.
            SplitOutcome(shares, me, left = toPaise(t - assigned - me), problem = null)
        }
        SplitMode.PERCENT -> {
            fromAmounts(t, percentAmounts(t))
        }
        SplitMode.ITEMS -> {
            fromAmounts(t, itemAmounts(t))
        }
    }

    // The order of checks matters: a missing total outranks missing people, and both outrank
    // over-assignment.
    val problem = when {
        total == null || total <= 0.0 -> SplitProblem.NO_TOTAL
        people.isEmpty() -> SplitProblem.NO_PEOPLE
        // A shortfall under half a paisa is treated as rounding, not as going over the total.
        out.left < -0.004 -> SplitProblem.OVER_TOTAL
        out.shares.any { it.amount > 0 } -> null
        else -> SplitProblem.NOTHING_ASSIGNED
    }
    return out.copy(problem = problem)
}

/**
 * What to actually route/save as share rows, in ledger terms (positive = they owe me, negative = I
 * owe them). Without a payer that is what others owe you; when [payer] paid the bill, it is only
 * your own portion as a negative row for the payer.
 */
fun SplitOutcome.billEntries(payer: SplitPerson?): List<DebtShare> {
    if (payer == null) {
        return owedToMe()
    }
    // Others' shares are not rows here, because they owe the payer and not you.
    return if (myShare > 0) listOf(payer.toShare(-myShare)) else emptyList()
}

/**
 * Like [compute], but for a bill paid by [payer]: you have to be part of the split, and only your
 * own share decides whether anything is assigned.
 */
fun SplitPlan.computeBill(total: Double?, payer: SplitPerson?): SplitOutcome {
    val out = compute(total)
    if (payer == null) {
        return out
    }
    if (total == null || total <= 0.0) {
        return out
    }

    if (!includeMe) {
        // Without you in the split there is no share of yours to owe the payer.
        return out.copy(problem = SplitProblem.NEEDS_ME)
    }

    // Going over the total is still reported with a payer, but NEEDS_ME has already taken
    // precedence.
    if (out.problem == SplitProblem.OVER_TOTAL) {
        return out
    }

    // Only your share counts here, so a split with just you and no other people can still pass.
    if (out.myShare <= 0.0) {
        return out.copy(problem = SplitProblem.NOTHING_ASSIGNED)
    }
    return out.copy(problem = null)
}

/** Freeze the current amounts into editable custom fields, so switching modes never loses work. */
fun SplitPlan.toCustom(current: SplitOutcome): SplitPlan {
    val text = current.shares.associate { it.person.key to plain(it.amount) } +
        if (includeMe && current.myShare > 0) mapOf(SplitPlan.ME_KEY to plain(current.myShare)) else emptyMap()
    return copy(mode = SplitMode.CUSTOM, customText = text)
}

/** Build the outcome from a flat person-key → amount map. */
private fun SplitPlan.fromAmounts(total: Double, byKey: Map<String, Double>): SplitOutcome {
    val shares = people.map { p -> SplitShare(p, byKey[p.key] ?: 0.0) }
    val me = if (includeMe) (byKey[SplitPlan.ME_KEY] ?: 0.0) else 0.0
    val assigned = shares.sumOf { it.amount }
    return SplitOutcome(shares, me, left = toPaise(total - assigned - me), problem = null)
}

/** The typed percentage for [key], or 0 when it is missing, unparseable or not positive. */
fun SplitPlan.percentOf(key: String): Double =
    percentText[key]?.toDoubleOrNull()?.takeIf { it > 0 } ?: 0.0

// Percentages that don't add up to 100 only cover that part of the total.
private fun SplitPlan.percentAmounts(total: Double): Map<String, Double> {
    val weights = keys.associateWith { percentOf(it) }
    val sum = weights.values.sum()
    // Example: 50% and 25% add up to 75, so only 75% of the total is split and the other 25% stays
    // in left.
    return proportional(if (abs(sum - 100.0) < 0.005) total else total * sum / 100.0, weights)
}

// Each item is shared evenly between the people on it; items nobody is on leave their part unassigned.
private fun SplitPlan.itemAmounts(total: Double): Map<String, Double> {
    val per = keys.associateWith { 0.0 }.toMutableMap()
    for (item in items) {
        // Names not in keys are ignored, and the order follows keys.
        val who = keys.filter { item.who.contains(it) }
        if (item.amount <= 0.0 || who.isEmpty()) continue
        val each = item.amount / who.size
        for (key in who) {
            per[key] = per.getValue(key) + each
        }
    }
    val itemsTotal = itemsTotal
    if (itemsTotal <= 0.0) return emptyMap()
    val sum = per.values.sum()
    if (sum <= 0.0) return emptyMap()
    // If some items have nobody on them, sum falls short of itemsTotal and the total is scaled
    // down by the same ratio.
    return proportional(if (abs(sum - itemsTotal) < 0.001) total else total * sum / itemsTotal, per)
}

/** Each person's part of the items, as a percentage of the bill. */
fun SplitPlan.itemPercents(): Map<String, Double> {
    // Splitting a total of 100 makes each amount equal to a percentage.
    val amounts = itemAmounts(100.0)
    return keys.associateWith { amounts[it] ?: 0.0 }
}

/**
 * Split [target] by [weights] in whole paise: everyone gets the floor of their exact part, and the
 * leftover paise go one each to the largest fractional remainders.
 */
private fun proportional(target: Double, weights: Map<String, Double>): Map<String, Double> {
    val sum = weights.values.sum()
    if (sum <= 0.0 || target <= 0.0) return weights.mapValues { 0.0 }
    val paise = (target * 100).roundToLong()
    val exact = weights.mapValues { (_, w) -> paise * w / sum }
    // The tiny nudge stops a value like 299.9999999 from flooring to 299 instead of 300.
    val floored = exact.mapValues { (_, e) -> floor(e + 1e-09).toLong() }.toMutableMap()
    var left = paise - floored.values.sum()
    // Example: 1000 paise with equal weights over three keys floors to 333 each, and the one
    // leftover paisa goes to the first key in the ties.
    for (key in exact.keys.sortedByDescending { exact.getValue(it) - floored.getValue(it) }) {
        if (left <= 0L) break
        floored[key] = floored.getValue(key) + 1L
        left -= 1L
    }
    return floored.mapValues { (_, p) -> p / 100.0 }
}

/** Freeze the current amounts into editable percent fields, so switching modes never loses work. */
fun SplitPlan.toPercent(current: SplitOutcome, total: Double?): SplitPlan {
    val t = total?.takeIf { it > 0 }
    val all = current.shares.associate { it.person.key to it.amount } +
        if (includeMe) mapOf(SplitPlan.ME_KEY to current.myShare) else emptyMap()
    val sum = all.values.sum()
    val text = if (t != null && sum > 0) {
        all.mapValues { (_, a) -> percentText(a / t * 100.0) }
    } else {
        // No total or nothing assigned to derive from — fall back to an even split.
        val even = if (keys.isNotEmpty()) 100.0 / keys.size else 0.0
        keys.associateWith { percentText(even) }
    }
    return copy(mode = SplitMode.PERCENT, percentText = text)
}

/**
 * Format a percentage to at most two decimals, without a fraction when it is whole.
 */
public fun percentText(percent: Double): String {
    val centi = (percent * 100).roundToLong()
    // Example: 33.333 gives centi 3333 and "33.33"; 50.0 gives "50".
    return if (centi % 100L == 0L) (centi / 100L).toString() else (centi / 100.0).toString()
}

private fun SplitPlan.amountOf(key: String): Double =
    customText[key]?.toDoubleOrNull()?.takeIf { it > 0 }?.let { toPaise(it) } ?: 0.0

/** Round to the paise. */
public fun toPaise(amount: Double): Double = (amount * 100).roundToLong() / 100.0

/** Render an amount plainly: 500 as "500", 12.5 as "12.5". */
public fun plain(amount: Double): String =
    if (amount % 1.0 == 0.0) amount.toLong().toString() else toPaise(amount).toString()
