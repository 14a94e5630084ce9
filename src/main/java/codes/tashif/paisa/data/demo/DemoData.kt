/*
 * Fills an app database with a fixed sample dataset through a single Sql handle inside one
 * transaction. The public seed opens the transaction and passes its Sql receiver to the private
 * seed. That method edits the first two accounts, inserts two more and keeps their generated ids,
 * then reads category ids once so later rows can refer to categories by name and type.
 * Transactions are built in memory as Tx values before any are written, with timestamps from
 * nowIso; budgets, a recurring entry, debt rows and merchant mappings follow, and balances are
 * recomputed last.
 */
package codes.tashif.paisa.data.demo

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.sql.Sql
import codes.tashif.paisa.data.sql.sqlTransaction
import codes.tashif.paisa.platform.PaisaCalendar
import codes.tashif.paisa.platform.formatDate
import codes.tashif.paisa.sync.SyncSchema
import java.util.Calendar
import kotlin.random.Random

/**
 * Seeds a believable mock finance life — a salaried freelancer with a busy 90-day history — so the
 * app shows something on every screen the moment it's opened, with no setup.
 * Deterministic (fixed seed) so it always reads the same.
 *
 * Account 1 gets a small opening balance, account 2 becomes an HDFC savings account and the default,
 * a credit card and a wallet are added, and some of the debits are flagged `source = "sms"`.
 * Everything runs inside one transaction.
 */
object DemoData {

    /**
     * Counts every row in transactions, including ones with isDeleted set, and returns true only
     * when the count is exactly zero.
     */
    suspend fun isEmpty(db: AppDatabase): Boolean = db.sqlTransaction {
        long("SELECT COUNT(*) FROM transactions") == 0L
    }

    /**
     * Nothing here checks isEmpty, so each call inserts another copy of the new accounts,
     * transactions, budgets and debt rows; only the merchant mappings use INSERT OR IGNORE.
     */
    suspend fun seed(db: AppDatabase) = db.sqlTransaction { seed(this) }

    private suspend fun seed(sql: Sql) {
        // Today at 10:00, used as createdAt for the debt people and merchant mappings.
        val now = nowIso(0, 10, 0)

        // ── Settings: skip onboarding ───────────────────────────────────────────────────────────
        sql.exec("UPDATE settings SET onboardingCompleted = 1, hideBalancesByDefault = 0, colorPalette = 'green' WHERE id = 1")

        // ── Accounts ────────────────────────────────────────────────────────────────────────────
        sql.exec("UPDATE accounts SET openingBalance = 4200, balanceAnchor = 4200, balanceAnchorAt = '' WHERE id = 1")
        // Account 2 becomes HDFC savings and the default account.
        sql.exec(
            "UPDATE accounts SET name = 'HDFC Savings', bankName = 'HDFC Bank', accountLast4 = '4821', " +
                "openingBalance = 86500, balanceAnchor = 86500, " +
                "balanceAnchorAt = '', isDefault = 1 WHERE id = 2",
        )
        // The generated row id is narrowed to Int so it can sit in Tx.account next to the literal
        // account ids 1 and 2.
        val cardId = sql.insert(
            "accounts",
            mapOf(
                "name" to "ICICI Amazon Pay", "type" to "Credit Card", "openingBalance" to 0.0,
                "currentBalance" to 0.0, "icon" to "credit_card", "color" to "#FFB3BA",
                "bankName" to "ICICI Bank", "accountLast4" to "7703", "creditLimit" to 150000.0,
                "orderIndex" to 2, "balanceAnchor" to 0.0, "balanceAnchorAt" to "",
            ),
        ).toInt()
        // Like the card, the wallet's id is kept so day-to-day spend can be routed to it below.
        val walletId = sql.insert(
            "accounts",
            mapOf(
                "name" to "Paytm Wallet", "type" to "Wallet", "openingBalance" to 1500.0,
                "currentBalance" to 1500.0, "icon" to "account_balance_wallet", "color" to "#BDB2FF",
                "orderIndex" to 3, "balanceAnchor" to 1500.0, "balanceAnchorAt" to "",
            ),
        ).toInt()

        // Category ids keyed by (name, type).
        val cat = sql.rows("SELECT id, name, type FROM categories").associate { r ->
            (r.getString(1) to r.getString(2)) to r.getInt(0)
        }

        // ── Transactions ────────────────────────────────────────────────────────────────────────
        val txs = ArrayList<Tx>()
        // Fixed monthly finances, mirrored each of the three months so month-over-month reads sane.
        for (m in 0..2) {
            // Each month is a 30-day block of daysAgo offsets, and daysAgo counts backwards, so m
            // = 0 is the most recent block and m = 2 puts salary 61 days ago.
            val o = m * 30
            txs += Tx(o + 1, 9, 5, 118500.0, "income", "Salary", 2, "Salary · Acme Labs", "sms")
            // Freelance income is skipped for the middle block (m == 1), giving two freelance
            // payments across the 90 days.
            if (m != 1) txs += Tx(o + 12, 18, 40, 15000.0, "income", "Freelance", 2, "Logo project")
            txs += Tx(o + 20, 11, 0, 412.0, "income", "Interest", 2, "Savings interest")
            txs += Tx(o + 2, 10, 15, 28000.0, "expense", "Rent & Housing", 2, "Rent · Indiranagar")
            txs += Tx(o + 5, 21, 2, 649.0, "expense", "Subscriptions", cardId, "Netflix")
            txs += Tx(o + 6, 8, 30, 199.0, "expense", "Subscriptions", cardId, "Spotify")
            txs += Tx(o + 8, 12, 10, 1840.0, "expense", "Bills & Utilities", 2, "BESCOM electricity", "sms")
            txs += Tx(o + 9, 12, 45, 999.0, "expense", "Bills & Utilities", 2, "Airtel fibre", "sms")
            txs += Tx(o + 15, 7, 50, 2499.0, "expense", "Health & Fitness", cardId, "Cult.fit")
            txs += Tx(o + 25, 16, 0, 12000.0, "expense", "Investments", 2, "SIP · Nifty 50 index")
        }
        // Variable day-to-day spend over 90 days; some days empty so there are real gaps.
        val rng = Random(42)
        // Each entry is a category name that must match a categories row, a merchant pool, and the
        // amount range to draw from.
        val cats = listOf(
            Triple("Food & Dining", listOf("Swiggy", "Zomato", "Truffles", "Third Wave Coffee", "Meghana Foods"), 180.0..1400.0),
            Triple("Groceries", listOf("BigBasket", "Zepto", "Blinkit", "Namdhari's"), 240.0..2800.0),
            Triple("Transport", listOf("Uber", "Namma Metro", "Rapido", "Ola"), 45.0..620.0),
            Triple("Shopping", listOf("Amazon", "Myntra", "Decathlon", "IKEA"), 399.0..5200.0),
            Triple("Entertainment", listOf("PVR Cinemas", "BookMyShow", "Steam"), 250.0..1600.0),
            Triple("Fuel", listOf("Indian Oil", "HP Petrol"), 500.0..2200.0),
            Triple("UPI Transfer", listOf("UPI · Ramesh", "UPI · Chai stall"), 20.0..450.0),
            Triple("Personal Care", listOf("Urban Company", "Nykaa"), 299.0..1800.0),
        )
        // Category weights (by index) → realistic mix: food dominates, fuel/care less often.
        val weights = intArrayOf(9, 5, 7, 3, 2, 2, 4, 1)
        // The weights sum to 33, so a pick in 0..32 lands on category i with probability
        // weights[i] / 33.
        val wTotal = weights.sum()
        // d is used directly as daysAgo, so this spend covers today back to 89 days ago. Every rng
        // draw shifts all later ones, so adding, removing or reordering any call on rng changes
        // the whole history even with seed 42.
        for (d in 0 until 90) {
            // r is in 0..9: 0–2 gives no visits (30%), 3–7 one (50%), 8–9 two (20%).
            val r = rng.nextInt(10)
            val visits = when {
                r < 3 -> 0; r < 8 -> 1; else -> 2
            }
            repeat(visits) {
                var pick = rng.nextInt(wTotal); var ci = 0
                // Walks the weights subtracting as it goes; e.g. pick = 15 becomes 6 at Groceries,
                // 1 at Transport, and stops there. Because pick < wTotal, ci never runs past the
                // last index.
                while (pick >= weights[ci]) { pick -= weights[ci]; ci++ }
                val (name, merchants, range) = cats[ci]
                // Uniform in the range, then rounded to whole rupees; e.g. Transport with a draw
                // of 0.25 gives 45 + 0.25 × 575 = 188.75, rounded to 189.
                val amt = (range.start + rng.nextDouble() * (range.endInclusive - range.start)).let { kotlin.math.round(it) }
                // Branches are tried in order and short-circuit, so some rng calls happen only on
                // some paths. UPI always uses account 2; Transport uses the wallet half the time;
                // other spends under 300 go to account 1 one time in three; then one in three goes
                // to the card; the rest go to account 2.
                val account = when {
                    name == "UPI Transfer" -> 2
                    name == "Transport" && rng.nextBoolean() -> walletId
                    amt < 300 && rng.nextInt(3) == 0 -> 1
                    rng.nextInt(3) == 0 -> cardId
                    else -> 2
                }
                // Hour is 8..21 and minute 0..59. Only account 2 rows can be marked sms, half the
                // time, and nextBoolean is drawn only for them.
                txs += Tx(d, 8 + rng.nextInt(14), rng.nextInt(60), amt, "expense", name, account,
                    merchants[rng.nextInt(merchants.size)], if (account == 2 && rng.nextBoolean()) "sms" else "manual")
            }
        }
        // A single card payment 18 days ago, debited from account 2; it is written only if a
        // "Credit Card Payment" expense category exists.
        txs += Tx(18, 19, 20, 14250.0, "expense", "Credit Card Payment", 2, "ICICI card bill")

        for (tx in txs) {
            // Rows whose (category, type) pair has no categories row are skipped silently, so a
            // renamed category drops its transactions instead of failing the seed.
            val catId = cat[tx.category to tx.type] ?: continue
            // The same timestamp fills transactionDate, createdAt and updatedAt.
            val ts = nowIso(tx.daysAgo, tx.hour, tx.minute)
            sql.insert(
                "transactions",
                mapOf(
                    "amount" to tx.amount, "type" to tx.type, "categoryId" to catId,
                    "accountId" to tx.account, "note" to "", "transactionDate" to ts,
                    "createdAt" to ts, "updatedAt" to ts, "tags" to "", "merchantName" to tx.title,
                    "source" to tx.source, "currency" to "INR", "isDeleted" to 0,
                ),
            )
        }

        // ── Budgets for the current month ────────────────────────────────────────────────
        val (curMonth, curYear) = PaisaCalendar.getInstance().let { it.get(Calendar.MONTH) + 1 to it.get(Calendar.YEAR) }
        // A null category gives a null categoryId for the overall budget; a name missing from cat
        // also yields null, so that budget would have no category.
        fun budget(category: String?, amount: Double, name: String?) = mapOf(
            "categoryId" to category?.let { cat[it to "expense"] },
            "budgetAmount" to amount, "month" to curMonth, "year" to curYear,
            "budgetType" to "MONTHLY", "budgetName" to name,
        )
        // One overall 60000 budget, plus four category budgets totalling 26500 below.
        sql.insert("budgets", budget(null, 60000.0, "Monthly spending"))
        sql.insert("budgets", budget("Food & Dining", 8000.0, null))
        sql.insert("budgets", budget("Groceries", 9000.0, null))
        sql.insert("budgets", budget("Shopping", 6000.0, null))
        sql.insert("budgets", budget("Transport", 3500.0, null))

        // ── Recurring: monthly SIP ────────────────────────────────────────────────────────────
        cat["Investments" to "expense"]?.let { invId ->
            sql.insert(
                "recurring_transactions",
                mapOf(
                    "amount" to 12000.0, "type" to "expense", "categoryId" to invId, "accountId" to 2,
                    "note" to "SIP · Nifty 50 index", "frequency" to "monthly",
                    "nextExecutionDate" to formatDate(
                        PaisaCalendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 6) }.timeInMillis,
                        "yyyy-MM-dd",
                    ),
                    "enabled" to 1,
                ),
            )
        }

        // ── Debt register ──────────────────────────────────────────────────────────────────
        val radhika = sql.insert("debt_people", mapOf("name" to "Radhika", "createdAt" to now)).toInt()
        // Person ids come from the inserts and are reused by the entry helper.
        val omar = sql.insert("debt_people", mapOf("name" to "Omar", "createdAt" to now)).toInt()
        // entryDate and createdAt are both 20:00 on the day daysAgo back.
        fun entry(person: Int, amount: Double, note: String, daysAgo: Int) = mapOf(
            "personId" to person, "amount" to amount, "note" to note,
            "entryDate" to nowIso(daysAgo, 20, 0), "createdAt" to nowIso(daysAgo, 20, 0),
        )
        // Radhika's entries net to 1450 + 600 − 600 = 1450, and Omar's single entry is −3200.
        sql.insert("debt_entries", entry(radhika, 1450.0, "Dinner at Truffles", 4))
        sql.insert("debt_entries", entry(radhika, 600.0, "Cab to airport", 11))
        sql.insert("debt_entries", entry(radhika, -600.0, "Paid back via UPI", 2))
        sql.insert("debt_entries", entry(omar, -3200.0, "Concert tickets", 9))

        // ── A few merchant mappings ──────────────────────────────────────────────────────────
        for ((merchant, catName) in listOf("SWIGGY" to "Food & Dining", "BIGBASKET" to "Groceries", "UBER" to "Transport")) {
            // A row that hits a table constraint is skipped rather than aborting the whole
            // transaction.
            sql.exec(
                "INSERT OR IGNORE INTO merchant_mappings (merchantName, categoryName, categoryType, createdAt, updatedAt) VALUES (?, ?, 'expense', ?, ?)",
                merchant, catName, now, now,
            )
        }

        // Runs after every account and transaction row is written, so it works from the complete
        // set.
        SyncSchema.recomputeBalances(sql)
    }

    /**
     * In-memory spec for one transaction row; daysAgo is an offset from today, and source defaults
     * to manual unless sms is passed.
     */
    private class Tx(
        val daysAgo: Int, val hour: Int, val minute: Int, val amount: Double,
        val type: String, val category: String, val account: Int, val title: String,
        val source: String = "manual",
    )

    // ── date helpers ────────────────────────────────────────────────────────────────────────
    /** An ISO `yyyy-MM-dd'T'HH:mm:ss` timestamp `daysAgo` days back at the given time. */
    private fun nowIso(daysAgo: Int, hour: Int, minute: Int): String {
        /**
         * Days are subtracted before the time is set, so nowIso(0, 10, 0) is today at 10:00:00 and
         * nowIso(4, 20, 0) is 20:00:00 four days back.
         */
        val cal = PaisaCalendar.getInstance()
        cal.add(Calendar.DAY_OF_MONTH, -daysAgo)
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return formatDate(cal.timeInMillis, "yyyy-MM-dd'T'HH:mm:ss")
    }

}
