/*
 * A mutable date-time that holds one instant in epoch milliseconds plus a fixed time zone. It
 * offers part of the java.util.Calendar field API on top of kotlinx-datetime. Reads convert the
 * instant to a local date-time in that zone. Date writes rebuild a local date-time and convert it
 * back, while sub-day additions move the instant directly. Field numbers, zero-based months and
 * Sunday=1 weekdays follow java.util.Calendar.
 */
package codes.tashif.paisa.platform

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

class PaisaCalendar private constructor(
    private val zone: TimeZone,
    private var millis: Long,
) {
    var timeInMillis: Long
        get() = millis
        set(value) {
            millis = value
        }

    /** java.util.Calendar first day of week (Sunday=1..Saturday=7) for the default locale. */
    val firstDayOfWeek: Int get() = localeFirstDayOfWeek()

    private fun local(): LocalDateTime = Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone)

    private fun setLocal(dt: LocalDateTime) {
        millis = dt.toInstant(zone).toEpochMilliseconds()
    }

    fun get(field: Int): Int {
        val dt = local()
        return when (field) {
            YEAR -> dt.year
            // The month is zero-based, so March reads as 2.
            MONTH -> dt.monthNumber - 1
            DAY_OF_MONTH -> dt.dayOfMonth
            DAY_OF_YEAR -> dt.dayOfYear
            WEEK_OF_YEAR -> weekOfYear(dt.date)
            // Maps ISO Monday=1..Sunday=7 to Sunday=1..Saturday=7: Sunday gives 7 % 7 + 1 = 1, and
            // Monday gives 1 + 1 = 2.
            DAY_OF_WEEK -> (dt.dayOfWeek.isoDayNumber % 7) + 1
            HOUR_OF_DAY -> dt.hour
            MINUTE -> dt.minute
            SECOND -> dt.second
            MILLISECOND -> dt.nanosecond / 1_000_000
            else -> error("Unsupported calendar field $field")
        }
    }

    fun set(
        field: Int,
        value: Int,
    ) {
        val dt = local()
        val date = dt.date
        val time = dt.time
        when (field) {
            // Values out of range roll over through lenientDate instead of throwing.
            YEAR -> setLocal(LocalDateTime(lenientDate(value, date.monthNumber - 1, date.dayOfMonth), time))
            MONTH -> setLocal(LocalDateTime(lenientDate(date.year, value, date.dayOfMonth), time))
            DAY_OF_MONTH -> setLocal(LocalDateTime(lenientDate(date.year, date.monthNumber - 1, value), time))
            // Days are counted from January 1, so a value of 0 lands on December 31 of the year
            // before.
            DAY_OF_YEAR -> setLocal(LocalDateTime(LocalDate(date.year, 1, 1).plus(DatePeriod(days = value - 1)), time))
            HOUR_OF_DAY, MINUTE, SECOND, MILLISECOND -> {
                var h = time.hour
                var mi = time.minute
                var s = time.second
                var ms = time.nanosecond / 1_000_000
                when (field) {
                    HOUR_OF_DAY -> h = value
                    MINUTE -> mi = value
                    SECOND -> s = value
                    else -> ms = value
                }
                // The time of day is rebuilt in milliseconds so that overflow spills into the
                // date. Setting HOUR_OF_DAY to 25 at 10:30 gives 91,800,000 ms, which is 1 day
                // plus 5,400,000 ms, so 01:30 on the next day.
                val total = ((h.toLong() * 60 + mi) * 60 + s) * 1000 + ms
                val days = Math.floorDiv(total, MILLIS_PER_DAY)
                val ofDay = Math.floorMod(total, MILLIS_PER_DAY)
                setLocal(LocalDateTime(date.plus(DatePeriod(days = days.toInt())), LocalTime.fromMillisecondOfDay(ofDay.toInt())))
            }
            else -> error("Unsupported calendar field $field")
        }
    }

    fun add(
        field: Int,
        amount: Int,
    ) {
        if (amount == 0) return
        val dt = local()
        when (field) {
            // Steps are taken on the local date; kotlinx-datetime clamps a missing day, so January
            // 31 plus one month is the last day of February.
            YEAR -> setLocal(LocalDateTime(dt.date.plus(DatePeriod(years = amount)), dt.time))
            MONTH -> setLocal(LocalDateTime(dt.date.plus(DatePeriod(months = amount)), dt.time))
            WEEK_OF_YEAR -> setLocal(LocalDateTime(dt.date.plus(DatePeriod(days = amount * 7)), dt.time))
            DAY_OF_MONTH, DAY_OF_YEAR, DAY_OF_WEEK -> setLocal(LocalDateTime(dt.date.plus(DatePeriod(days = amount)), dt.time))
            // Sub-day units shift the instant itself, so across a daylight-saving change the local
            // clock can move by a different amount.
            HOUR_OF_DAY -> millis += amount * 3_600_000L
            MINUTE -> millis += amount * 60_000L
            SECOND -> millis += amount * 1_000L
            MILLISECOND -> millis += amount.toLong()
            else -> error("Unsupported calendar field $field")
        }
    }

    fun getActualMaximum(field: Int): Int {
        val today = local().date
        return when (field) {
            // Takes the first of this month, adds one month and subtracts one day. In February
            // 2024 that gives February 29, so 29.
            DAY_OF_MONTH ->
                LocalDate(today.year, today.monthNumber, 1)
                    .plus(DatePeriod(months = 1)).plus(DatePeriod(days = -1)).dayOfMonth
            DAY_OF_YEAR -> if (isLeap(today.year)) 366 else 365
            MONTH -> 11
            else -> error("Unsupported calendar field $field")
        }
    }

    fun before(other: PaisaCalendar): Boolean = millis < other.millis

    fun after(other: PaisaCalendar): Boolean = millis > other.millis

    fun clone(): PaisaCalendar = PaisaCalendar(zone, millis)

    private fun weekOfYear(date: LocalDate): Int {
        val fdow = firstDayOfWeek
        // Day of week of Jan 1 in java.util.Calendar numbering (Sunday=1..Saturday=7).
        val firstDow = (LocalDate(date.year, 1, 1).dayOfWeek.isoDayNumber % 7) + 1
        // rel is how far January 1 sits past the locale's first day of the week. With a Sunday
        // start and January 1 on a Wednesday, rel is 3. January 4 is then week 1 and Sunday,
        // January 5 is week 2.
        val rel = (firstDow - fdow + 7) % 7
        return (date.dayOfYear - 1 + rel) / 7 + 1
    }

    companion object {
        const val YEAR = 1
        const val MONTH = 2
        const val WEEK_OF_YEAR = 3
        const val DAY_OF_YEAR = 6
        const val DAY_OF_MONTH = 5
        const val DAY_OF_WEEK = 7
        const val HOUR_OF_DAY = 11
        const val MINUTE = 12
        const val SECOND = 13
        const val MILLISECOND = 14

        // java.util.Calendar.DAY_OF_WEEK values: Sunday=1 .. Saturday=7, Monday=2.
        const val SUNDAY = 1
        const val MONDAY = 2
        const val SATURDAY = 7

        fun getInstance(): PaisaCalendar = PaisaCalendar(TimeZone.currentSystemDefault(), nowMillis())

        /** UTC variant of [getInstance]. */
        fun getUtcInstance(): PaisaCalendar = PaisaCalendar(TimeZone.UTC, nowMillis())

        private fun isLeap(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

        /** Lenient month+day overflow as Calendar.set does (month 12 → next year Jan). */
        private fun lenientDate(
            year: Int,
            month0: Int,
            day: Int,
        ): LocalDate {
            // Brings the zero-based month into range and carries whole years: month0 12 in 2024
            // gives January 2025, and -1 gives December 2023. The day is then added as an offset,
            // so day 0 means the last day of the month before.
            val y = year + Math.floorDiv(month0, 12)
            val m = Math.floorMod(month0, 12) + 1
            return LocalDate(y, m, 1).plus(DatePeriod(days = day - 1))
        }

        private const val MILLIS_PER_DAY = 86_400_000L
    }
}
