package codes.tashif.paisa.ui.analytics

import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.platform.nowMillis
import codes.tashif.paisa.ui.transaction.setCleared
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR

/**
 * A concrete window on a time axis, with boundaries stored pre-formatted so we can
 * compare raw ISO date text without re-parsing every row.
 *
 * MONTH and YEAR are calendar-aligned and step back [offset] whole periods.
 * CUSTOM uses the span of [custom] and steps back [offset] whole spans.
 */
class Period(val kind: AnalyticsPeriod, offset: Int, custom: Pair<Long, Long>, nowMillis: Long = nowMillis()) {
    private val now: PaisaCalendar
    val start: PaisaCalendar
    /** Exclusive end. */
    val end: PaisaCalendar
    private val prevStart: PaisaCalendar
    private val startIso: String
    private val endIso: String
    private val prevStartIso: String

    /** ISO of the current time, for comparing against stored dates. */
    private val nowIso: String
    /** Does this window still include the future, i.e. is it the current one? */
    val isCurrent: Boolean
    /** Last minute inside the window: the exclusive [end] minus one minute. */
    private val lastIncluded: PaisaCalendar

    /** Human label, e.g. "April 2025", "2025", "13 Apr – 13 Jun 2025". */
    val label: String

    /** Short label for inline lines, e.g. "Apr", "2025". */
    val short: String

    /** Short label for the *previous* period, for the comparison line. */
    val prevLabel: String

    /** Days from [start] through today (or the window's last day once it has passed), inclusive; never below 1. */
    val daysElapsed: Int

    /** Calendar field used to step buckets (MONTH → days, YEAR → months, CUSTOM → span). */
    val bucketField: Int

    /** Buckets to plot on the trend chart, in chronological order. */
    val buckets: List<Bucket>

    /** Buckets for the previous window, in chronological order. */
    val prevBuckets: List<Bucket>

    /** Number of [buckets] starting at or before now. */
    val bucketsElapsed: Int

    /** "Now" while the window is current, otherwise its last included minute. */
    val lastMonth: PaisaCalendar

    init {
        now = PaisaCalendar.getInstance()
        now.timeInMillis = nowMillis
        start = PaisaCalendar.getInstance()
        start.timeInMillis = nowMillis
        end = PaisaCalendar.getInstance()
        when (kind) {
            AnalyticsPeriod.MONTH -> {
                start.midnight()
                // Day 1 is set before stepping back, so a start on the 31st is never clamped into
                // a shorter month.
                start.set(DAY_OF_MONTH, 1)
                start.add(MONTH, -offset)
                end.timeInMillis = start.timeInMillis
                end.add(MONTH, 1)
            }
            AnalyticsPeriod.YEAR -> {
                start.midnight()
                start.set(DAY_OF_YEAR, 1)
                start.add(YEAR, -offset)
                end.timeInMillis = start.timeInMillis
                end.add(YEAR, 1)
            }
            AnalyticsPeriod.CUSTOM -> {
                // The custom end is the last included minute; add that minute back for an exclusive end.
                val span = custom.second + 60_000L - custom.first
                // Whole spans are stepped; a 1 Apr 00:00 to 1 Apr 23:59 range has a span of
                // exactly one day, so offset 2 starts at 30 Mar 00:00.
                start.timeInMillis = custom.first - offset * span
                end.timeInMillis = start.timeInMillis + span
            }
        }
        val prev = start.clone()
        when (kind) {
            AnalyticsPeriod.MONTH -> prev.add(MONTH, -1)
            AnalyticsPeriod.YEAR -> prev.add(YEAR, -1)
            // A CUSTOM previous window has the same length and ends exactly at [start].
            AnalyticsPeriod.CUSTOM -> prev.timeInMillis = prev.timeInMillis - (end.timeInMillis - start.timeInMillis)
        }
        prevStart = prev
        startIso = fmt(ISO, start)
        endIso = fmt(ISO, end)
        prevStartIso = fmt(ISO, prevStart)
        // Fixed-width ISO, so lexicographic order is chronological order.
        nowIso = fmt(ISO, now)
        // Also true for a window that hasn't started yet, since only the end is checked.
        isCurrent = now.timeInMillis < end.timeInMillis
        lastIncluded = end.clone()
        // For CUSTOM this gives back the caller's own last included minute, which [rangeLabel]
        // expects to be 23:59 for whole days.
        lastIncluded.add(MINUTE, -1)
        label = when (kind) {
            AnalyticsPeriod.MONTH -> fmt("MMMM yyyy", start)
            AnalyticsPeriod.YEAR -> fmt("yyyy", start)
            AnalyticsPeriod.CUSTOM -> rangeLabel(start, lastIncluded)
        }
        short = when (kind) {
            AnalyticsPeriod.MONTH -> fmt("MMM", start)
            AnalyticsPeriod.YEAR -> fmt("yyyy", start)
            AnalyticsPeriod.CUSTOM -> "This range"
        }
        prevLabel = when (kind) {
            AnalyticsPeriod.MONTH -> fmt("MMM", prevStart)
            AnalyticsPeriod.YEAR -> fmt("yyyy", prevStart)
            AnalyticsPeriod.CUSTOM -> "before"
        }
        val today = PaisaCalendar.getInstance()
        // Count through now, or through the window's last instant once it has passed;
        // a window that hasn't started yet is held at one.
        today.timeInMillis = minOf(now.timeInMillis, end.timeInMillis - 1)
        // Worked through calendar dates rather than elapsed millis; a month starting 1 Apr with
        // today 13 Apr gives 13 − 1 + 1 = 13.
        daysElapsed = (dayNumber(today) - dayNumber(start) + 1).toInt().coerceAtLeast(1)

        bucketField = when (kind) {
            AnalyticsPeriod.MONTH -> DAY_OF_MONTH
            AnalyticsPeriod.YEAR -> MONTH
            AnalyticsPeriod.CUSTOM -> {
                // Hours up to two days, days up to 92 days, months up to 1830 days, years beyond that.
                val spanMs = end.timeInMillis - start.timeInMillis
                when {
                    // A one-day range spans exactly 2 × DAY_MS only at two days; one day yields 24
                    // hourly buckets, 92 days at most 92 daily ones, 1830 days about 60 monthly
                    // ones.
                    spanMs <= 2 * DAY_MS -> HOUR_OF_DAY
                    spanMs <= 92 * DAY_MS -> DAY_OF_MONTH
                    spanMs <= 1830 * DAY_MS -> MONTH
                    else -> YEAR
                }
            }
        }
        buckets = bucketsBetween(start, end)
        prevBuckets = bucketsBetween(prevStart, start)
        // Plain string comparison is valid because both sides use the fixed-width [ISO]; a bucket
        // starting exactly at now counts.
        bucketsElapsed = buckets.count { it.start <= nowIso }
        lastMonth = (if (isCurrent) now else lastIncluded).clone()
    }

    /**
     * True when [date] falls in [start, end). This includes dates later in the window
     * that haven't happened yet.
     */
    fun contains(date: String): Boolean {
        val d = normalizeDate(date)
        // Half-open: a bare date equal to the end's date becomes midnight and is excluded when
        // [end] falls at midnight.
        return d >= startIso && d < endIso
    }

    /**
     * Has this date happened yet? Unlike [contains] this excludes the future.
     */
    fun hasHappened(date: String): Boolean = normalizeDate(date) <= nowIso

    /** True when [date] falls in the window immediately before this one. */
    fun inPrevious(date: String): Boolean {
        val d = normalizeDate(date)
        return d >= prevStartIso && d < startIso
    }

    /** Start-of-window cursor. */
    val cal: PaisaCalendar
        get() = start

    /**
     * Steps through [from, to) one bucket at a time.
     */
    private fun bucketsBetween(from: PaisaCalendar, to: PaisaCalendar): List<Bucket> {
        val out = ArrayList<Bucket>()
        val cur = from.clone()
        // Hard cap on the number of buckets.
        while (cur.before(to) && out.size < 400) {
            val next = cur.clone()
            // Minutes and below are zeroed before stepping, so only the first bucket can be
            // partial; a range starting at 10:30 gives 10:30–11:00, then whole hours.
            next.set(MINUTE, 0); next.set(SECOND, 0); next.set(MILLISECOND, 0)
            when (bucketField) {
                HOUR_OF_DAY -> next.add(HOUR_OF_DAY, 1)
                DAY_OF_MONTH -> {
                    next.set(HOUR_OF_DAY, 0)
                    next.add(DAY_OF_MONTH, 1)
                }
                MONTH -> {
                    next.set(HOUR_OF_DAY, 0)
                    next.set(DAY_OF_MONTH, 1)
                    next.add(MONTH, 1)
                }
                else -> {
                    next.set(HOUR_OF_DAY, 0)
                    next.set(DAY_OF_YEAR, 1)
                    next.add(YEAR, 1)
                }
            }
            // The last step is clamped to [to], so the final bucket never runs past the window's
            // end.
            if (next.after(to)) next.timeInMillis = to.timeInMillis
            val (bl, ll) = when (bucketField) {
                HOUR_OF_DAY -> fmt("HH:00", cur) to fmt("d MMM, h a", cur)
                DAY_OF_MONTH -> fmt("d", cur) to fmt("d MMM", cur)
                MONTH -> fmt("MMM", cur) to fmt("MMMM yyyy", cur)
                else -> fmt("yyyy", cur) to fmt("yyyy", cur)
            }
            out += Bucket(fmt(ISO, cur), fmt(ISO, next), bl, ll)
            cur.timeInMillis = next.timeInMillis
        }
        return out
    }

    companion object {
        /** Formats [c] with [pattern]. */
        fun fmt(pattern: String, c: PaisaCalendar): String = formatDate(c.timeInMillis, pattern)

        /** Days since the epoch for [c]'s local calendar date. */
        private fun dayNumber(c: PaisaCalendar): Long {
            val utc = PaisaCalendar.getUtcInstance()
            // Rebuilding the local date at UTC midnight makes the epoch division exact, so DST
            // shifts and zone offsets can't push a day across a boundary.
            utc.setCleared(c.get(YEAR), c.get(MONTH), c.get(DAY_OF_MONTH))
            return utc.timeInMillis / DAY_MS
        }

        /** Zeroes everything below day-of-month. */
        private fun PaisaCalendar.midnight() {
            set(HOUR_OF_DAY, 0); set(MINUTE, 0); set(SECOND, 0); set(MILLISECOND, 0)
        }

        /**
         * Label for a custom range: a single date for one whole day, a date span for whole
         * days, otherwise both ends with their times.
         */
        fun rangeLabel(from: PaisaCalendar, to: PaisaCalendar): String {
            // The end is checked against 23:59 because the caller passes the exclusive end minus
            // one minute.
            val wholeDays = from.get(HOUR_OF_DAY) == 0 && from.get(MINUTE) == 0 &&
                to.get(HOUR_OF_DAY) == 23 && to.get(MINUTE) == 59
            val sameYear = from.get(YEAR) == to.get(YEAR)
            val sameDay = sameYear && from.get(DAY_OF_YEAR) == to.get(DAY_OF_YEAR)
            if (wholeDays && sameDay) {
                return fmt("EEE, d MMM yyyy", from)
            }
            if (wholeDays) {
                return (if (sameYear) fmt("d MMM", from) else fmt("d MMM yyyy", from)) + " \u2013 " + fmt("d MMM yyyy", to)
            }
            return fmt("d MMM, h:mm a", from) + " \u2013 " + fmt("d MMM, h:mm a", to)
        }
    }
}

/**
 * A fixed 24-hour day, used for the span thresholds and for epoch-day division on UTC dates.
 */
private const val DAY_MS = 86_400_000L

/** Fixed-width local timestamp pattern used for all stored boundaries. */
private const val ISO = "yyyy-MM-dd'T'HH:mm:ss"

/** Expands a bare `yyyy-MM-dd` date to midnight so it compares against full timestamps. */
internal fun normalizeDate(date: String): String = if (date.length == 10) "${date}T00:00:00" else date
