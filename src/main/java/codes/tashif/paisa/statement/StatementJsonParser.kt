package codes.tashif.paisa.statement

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.ai.json.JSONTokener

/** Reads the JSON part of a model's reply and the dates inside it. */
object StatementJsonParser {

    /** The first JSON object or array in [text], with ``` fences and chatter around it cut off. */
    fun extractJson(text: String): String? {
        val trimmed = text.trim().removePrefix("```json").removePrefix("```JSON").removePrefix("```")
            .removeSuffix("```").trim()
        val start = trimmed.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return null
        return try {
            when (val value = JSONTokener(trimmed.substring(start)).nextValue()) {
                is JSONObject, is JSONArray -> value.toString()
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /**
     * The date as `yyyy-MM-dd`, or null. Takes ISO dates (with any time after them), day-first
     * numeric dates (04/07/2026 = 4 July) and dates with a month name ("4 Jul 2026", "Jul 4, 2026").
     */
    fun normalizeDate(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        Regex("^(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})").find(s)?.let { m ->
            return valid(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
        }
        Regex("^(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{2,4})\\b").find(s)?.let { m ->
            return valid(year(m.groupValues[3]), m.groupValues[2].toInt(), m.groupValues[1].toInt())
        }
        Regex("^(\\d{1,2})[\\s-]+([A-Za-z]{3})[A-Za-z]*\\.?[\\s,-]+(\\d{2,4})\\b").find(s)?.let { m ->
            val month = MONTHS.indexOf(m.groupValues[2].lowercase()) + 1
            return if (month == 0) null else valid(year(m.groupValues[3]), month, m.groupValues[1].toInt())
        }
        Regex("^([A-Za-z]{3})[A-Za-z]*\\.?\\s+(\\d{1,2}),?\\s+(\\d{4})\\b").find(s)?.let { m ->
            val month = MONTHS.indexOf(m.groupValues[1].lowercase()) + 1
            return if (month == 0) null else valid(year(m.groupValues[3]), month, m.groupValues[2].toInt())
        }
        return null
    }

    private fun year(raw: String): Int = raw.toInt().let { if (raw.length == 2) 2000 + it else it }

    private fun valid(year: Int, month: Int, day: Int): String? {
        if (year !in 1900..2999 || month !in 1..12) return null
        val days = when (month) {
            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
        if (day !in 1..days) return null
        return "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
    }
}
