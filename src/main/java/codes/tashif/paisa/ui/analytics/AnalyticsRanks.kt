package codes.tashif.paisa.ui.analytics

import androidx.compose.ui.graphics.Color

import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.platform.formatFixed
import codes.tashif.paisa.ui.components.AccountVisuals
import codes.tashif.paisa.ui.components.markdown.Markdown
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.platform.parseColor

import kotlin.math.abs
import kotlin.math.roundToInt

const val LEGEND_ROWS = 5

/** Stable fallback hues for ranking rows when a category has no color of its own. */
val fallbackChartColors = listOf(
    Color(0xFF66BB6A), Color(0xFF42A5F5), Color(0xFFFFA726), Color(0xFFAB47BC),
    Color(0xFFEC407A), Color(0xFF26C6DA), Color(0xFFFFCA28), Color(0xFF8D6E63),
)

/**
 * Every count except 1 takes the plural, including 0.
 */
fun countLabel(count: Int, noun: String = "payment"): String =
    if (count == 1) "1 $noun" else "$count ${noun}s"

/**
 * Spend grouped by merchant (note fallback), biggest first. Each row takes the icon and color
 * of the category the merchant spends most in.
 */
fun placeRanks(expenses: List<TransactionWithDetails>, totalExpense: Double): List<RankItem> =
    expenses.groupBy(::merchantKey).map { (key, txs) ->
        val amount = txs.sumOf { it.amount }
        // groupBy never makes an empty group, so the `!!` cannot fail. On a tie in category spend,
        // the category met first wins.
        val tx = txs.groupBy { it.categoryName }
            .maxByOrNull { (_, rows) -> rows.sumOf { it.amount } }!!.value.first()
        RankItem(
            group = AnalyticsGroup(AnalyticsGroup.Kind.MERCHANT, key),
            label = key,
            amount = amount,
            count = txs.size,
            share = if (totalExpense > 0) (amount / totalExpense).toFloat() else 0f,
            color = rankColor(tx.categoryColor) ?: Color.Unspecified,
            iconName = tx.categoryIcon,
            colorHex = tx.categoryColor,
            subtitle = "${tx.categoryName} · ${countLabel(txs.size)}",
        )
    }.sortedByDescending { it.amount }

/** Spend grouped by paying account, biggest first, each row carrying its rank index. */
fun accountRanks(expenses: List<TransactionWithDetails>, totalExpense: Double): List<RankItem> {
    val byAccount = expenses.groupBy { it.accountId }
    return byAccount.map { (accountId, txs) ->
        val amount = txs.sumOf { it.amount }
        // All rows here share one accountId, so the first row's name and icon stand for the whole
        // group.
        val tx = txs.first()
        RankItem(
            group = AnalyticsGroup(AnalyticsGroup.Kind.ACCOUNT, accountId.toString()),
            label = tx.accountName,
            amount = amount,
            count = txs.size,
            share = if (totalExpense > 0) (amount / totalExpense).toFloat() else 0f,
            color = Color.Unspecified,
            icon = AccountVisuals.icon(null, tx.accountIcon),
            subtitle = countLabel(txs.size),
        )
    }.sortedByDescending { it.amount }
        .mapIndexed { index, item -> item.copy(tone = index) }
}

/**
 * Trimmed merchant name, else the note as plain text, else "Unknown". placeRanks groups by this
 * key and MERCHANT matching compares against it, so a change here moves both.
 */
fun merchantKey(tx: TransactionWithDetails): String =
    tx.merchantName?.trim()?.takeIf { it.isNotEmpty() }
        ?: Markdown.plainText(tx.note).takeIf { it.isNotEmpty() }
        ?: "Unknown"

/** Whether [tx] belongs to this group. */
fun AnalyticsGroup.matches(tx: TransactionWithDetails): Boolean = when (kind) {
    // The match ignores case.
    AnalyticsGroup.Kind.CATEGORY -> tx.categoryName.equals(key, ignoreCase = true)
    AnalyticsGroup.Kind.MERCHANT -> merchantKey(tx) == key
    AnalyticsGroup.Kind.ACCOUNT -> tx.accountId.toString() == key
}

/** Parses a stored category color, or null when missing or unparseable. */
private fun rankColor(hex: String?): Color? =
    hex?.let { runCatching { parseColor(it) }.getOrNull() }

/** Category spend, biggest first. */
fun categoryRanks(txs: List<TransactionWithDetails>): List<RankItem> {
    // Fractions share this total, so when it is positive they add up to 1.
    val total = txs.sumOf { it.amount }
    return txs.groupBy { it.categoryName }.toList()
        .sortedByDescending { (_, rows) -> rows.sumOf { it.amount } }
        .mapIndexed { index, (name, rows) ->
            val tx = rows.first()
            RankItem(
                group = AnalyticsGroup(AnalyticsGroup.Kind.CATEGORY, name),
                label = name,
                amount = rows.sumOf { it.amount },
                count = rows.size,
                share = if (total > 0) (rows.sumOf { it.amount } / total).toFloat() else 0f,
                color = rankColor(tx.categoryColor)
                    ?: fallbackChartColors[index % fallbackChartColors.size],
                iconName = tx.categoryIcon,
                colorHex = tx.categoryColor,
                subtitle = countLabel(rows.size, "transaction"),
            )
        }
}

/** A small "▲ 18%" framing label, or null when there's nothing to compare against. */
fun signedPercent(now: Double, before: Double): String? {
    // A zero or negative baseline gives no percentage and would divide by zero.
    if (before <= 0) return null
    val pct = ((now - before) / before * 100).roundToInt()
    return when {
        // At 1000% or more, show a multiple instead. For example, now 120 and before 10 give
        // 1100%, shown as "▲ 12×".
        pct >= 1000 -> "▲ ${(now / before).roundToInt()}×"
        pct > 0 -> "▲ $pct%"
        pct < 0 -> "▼ ${abs(pct)}%"
        else -> "Same"
    }
}

/** Compact signed money: crore and lakh units for large amounts, plain formatting otherwise. */
fun compactMoney(currency: String, amount: Double): String {
    val a = abs(amount)
    val sign = if (amount < 0) "-" else ""
    return when {
        // For example, 25,000,000 becomes 2.5 before formatting and gets the Cr suffix, while
        // 150,000 becomes 1.5 with L. The sign goes before the currency.
        a >= 10_000_000 -> "$sign$currency${formatFixed(a / 10_000_000, 2)}Cr"
        a >= 100_000 -> "$sign$currency${formatFixed(a / 100_000, 2)}L"
        else -> formatMoney(currency, amount)
    }
}
