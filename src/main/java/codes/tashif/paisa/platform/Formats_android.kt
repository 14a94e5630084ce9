/*
 * Thin wrappers over java.text and java.util for clock time, date patterns and number formatting.
 * The machine flag picks Locale.US for stable, locale-independent text and otherwise uses the
 * device's default locale. The utc flag pins a date formatter to UTC instead of the default zone.
 */
package codes.tashif.paisa.platform

import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun nowMillis(): Long = System.currentTimeMillis()

/**
 * A new formatter is built on every call, so no formatter state carries over between calls.
 */
private fun dateFormat(pattern: String, utc: Boolean, machine: Boolean): SimpleDateFormat =
    SimpleDateFormat(pattern, if (machine) Locale.US else Locale.getDefault()).apply {
        if (utc) timeZone = TimeZone.getTimeZone("UTC")
    }

fun formatDate(epochMillis: Long, pattern: String, utc: Boolean = false, machine: Boolean = true): String =
    dateFormat(pattern, utc, machine).format(Date(epochMillis))

fun parseDate(text: String, pattern: String, utc: Boolean = false, machine: Boolean = true): Long? =
    try {
        // Text that cannot be parsed gives null rather than an exception.
        dateFormat(pattern, utc, machine).parse(text)?.time
    } catch (_: ParseException) {
        null
    }

fun formatMediumDateTime(epochMillis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epochMillis))

fun formatFixed(value: Double, decimals: Int, machine: Boolean = false): String =
    String.format(if (machine) Locale.US else Locale.getDefault(), "%.${decimals}f", value)

fun formatInteger(value: Long): String = NumberFormat.getIntegerInstance().format(value)

fun localeFirstDayOfWeek(): Int = Calendar.getInstance().firstDayOfWeek

/**
 * Adds locale grouping: 1234.5 with decimals 2 gives 1,234.50 under a US locale.
 */
fun formatGrouped(value: Double, decimals: Int): String =
    String.format(Locale.getDefault(), "%,.${decimals}f", value)
