package codes.tashif.paisa.ai

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.statement.StatementJsonParser

/**
 * Reads the bill-scan reply (`{"items":[{"name","amount"}],"total"}`) into a [ScannedBill].
 * Input is untrusted model output: fences and chatter are cut off, items without a positive
 * amount are dropped, and an unreadable reply gives an empty bill.
 */
object BillScanParser {

    fun parse(raw: String): ScannedBill {
        val json = StatementJsonParser.extractJson(raw) ?: return ScannedBill(emptyList(), null)
        return try {
            val root = if (json.trimStart().startsWith("[")) null else JSONObject(json)
            val array = root?.optJSONArray("items") ?: if (root == null) JSONArray(json) else JSONArray()
            val items = (0 until array.length()).mapNotNull { i ->
                val item = array.optJSONObject(i) ?: return@mapNotNull null
                val amount = amountOf(item.opt("amount")) ?: return@mapNotNull null
                ScannedItem(item.optString("name").trim().ifBlank { "Item ${i + 1}" }, amount)
            }
            ScannedBill(items, amountOf(root?.opt("total")))
        } catch (_: Exception) {
            ScannedBill(emptyList(), null)
        }
    }

    /** A positive finite amount from a number or a string such as "₹1,180.50". */
    private fun amountOf(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.replace(TransactionDraftParser.ABBREVIATION_PERIOD, "").replace(Regex("[^0-9.-]"), "").toDoubleOrNull()
        else -> null
    }?.takeIf { it > 0.0 && it.isFinite() }
}
