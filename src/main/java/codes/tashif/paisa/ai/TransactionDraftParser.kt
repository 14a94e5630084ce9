package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.statement.StatementJsonParser
import java.util.Locale
import kotlin.math.abs

/**
 * Parses the model's JSON (e.g. `{"transactions":[...]}`) into validated [TransactionDraft]s,
 * dropping anything without a positive amount. Input is untrusted model output.
 */
object TransactionDraftParser {

    fun parse(modelOutput: String, today: String): List<TransactionDraft> {
        val json = StatementJsonParser.extractJson(modelOutput) ?: return emptyList()
        return try {
            // A bare top-level array is accepted as well as an object that wraps the list.
            val array = if (json.trimStart().startsWith("[")) {
                JSONArray(json)
            } else {
                val obj = JSONObject(json)
                // Tries "transactions", then "data"; if neither key holds an array, the whole
                // parse yields an empty list.
                obj.optJSONArray("transactions") ?: obj.optJSONArray("data") ?: return emptyList()
            }
            val out = ArrayList<TransactionDraft>()
            for (i in 0 until array.length()) {
                // Entries that are not objects are skipped, not treated as errors.
                val o = array.optJSONObject(i) ?: continue
                parseOne(o, today)?.let(out::add)
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseOne(obj: JSONObject, today: String): TransactionDraft? {
        val amount = parseAmount(obj.opt("amount")) ?: return null
        // NaN passes the `<= 0.0` test, so the finiteness check is still needed; zero amounts are
        // dropped.
        if (amount <= 0.0 || !amount.isFinite()) return null

        // Any type containing "income" or "credit" is income; anything else, including a missing
        // type, is an expense.
        val kind = if (obj.optString("type").lowercase(Locale.ROOT)
                .let { it.contains("income") || it.contains("credit") }
        ) "income" else "expense"

        val title = obj.optString("title").ifBlank { obj.optString("merchant") }
            .ifBlank { obj.optString("description") }.trim()
            .ifBlank { if (kind == "income") "Income" else "Expense" }

        // A missing or unparseable date falls back to [today].
        val date = StatementJsonParser.normalizeDate(obj.optString("date")) ?: today

        // Accepts "H:MM" or "HH:MM" at the start; the hour is zero-padded to two digits.
        val time = obj.optString("time").trim().let { raw ->
            Regex("^(\\d{1,2}):(\\d{2})").find(raw)?.let { m ->
                val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
                // For example, "9:05pm" gives "09:05" and "24:00" gives null; minutes are kept as
                // written.
                if (h in 0..23 && min in 0..59) "${h.toString().padStart(2, '0')}:${m.groupValues[2]}" else null
            }
        }

        return TransactionDraft(
            amount = amount,
            type = kind,
            title = title.take(80),
            note = obj.optString("note").trim().take(200),
            date = date,
            time = time,
            categoryName = obj.optString("category").trim().ifEmpty { null },
            accountName = obj.optString("account").trim().ifEmpty { null },
        )
    }

    /**
     * Signs are dropped, so a refund reported as -12 becomes 12.
     */
    private fun parseAmount(raw: Any?): Double? = when (raw) {
        is Number -> abs(raw.toDouble())
        // A missing amount rejects the whole entry.
        null -> null
        else -> raw.toString().replace(ABBREVIATION_PERIOD, "")
            .replace(Regex("[^\\d.]"), "").toDoubleOrNull()
    }

    /** A period that ends a word such as "Rs.", so it isn't read as the decimal point of the amount after it. */
    internal val ABBREVIATION_PERIOD = Regex("(?<=\\p{L})\\.")

    /** Serializes drafts back to the same JSON shape. */
    fun toJson(drafts: List<TransactionDraft>): String {
        val arr = JSONArray()
        drafts.forEach { d ->
            arr.put(JSONObject()
                .put("amount", d.amount).put("type", d.type).put("title", d.title)
                .put("note", d.note).put("date", d.date)
                .apply { d.time?.let { put("time", it) } }
                .apply { d.categoryName?.let { put("category", it) } }
                .apply { d.accountName?.let { put("account", it) } })
        }
        // Uses the same "transactions" wrapper that [parse] reads back.
        return JSONObject().put("transactions", arr).toString()
    }

    /** Reads back the `transcript` field from the model output, if it is non-empty. */
    fun transcript(modelOutput: String): String? {
        val json = StatementJsonParser.extractJson(modelOutput) ?: return null
        return try {
            // A top-level array or malformed JSON gives null.
            JSONObject(json).optString("transcript").trim().ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }
}
