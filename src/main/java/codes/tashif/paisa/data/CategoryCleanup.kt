package codes.tashif.paisa.data

import codes.tashif.paisa.data.sql.Sql

/**
 * Merge the "Others" expense category into "Other".
 * If no "Other" expense category exists, "Others" is simply renamed. Otherwise the rows that
 * reference "Others" are re-pointed to "Other" and "Others" is deleted. Merchant mappings
 * naming "Others" are renamed in both cases.
 */
suspend fun mergeOthersIntoOther(db: Sql) {
    val othersId = db.long(
        "SELECT id FROM categories WHERE type = 'expense' AND name = 'Others'"
    )
    if (othersId != null) {
        val otherId = db.long(
            "SELECT id FROM categories WHERE type = 'expense' AND name = 'Other'"
        )
        if (otherId == null) {
            db.exec("UPDATE categories SET name = 'Other' WHERE id = ?", othersId)
        } else {
            // Re-point every referencing row before the delete below, so no transaction, budget or
            // recurring row keeps the removed id.
            for (table in listOf("transactions", "budgets", "recurring_transactions")) {
                db.exec("UPDATE `$table` SET categoryId = ? WHERE categoryId = ?", otherId, othersId)
            }
            db.exec("DELETE FROM categories WHERE id = ?", othersId)
        }
    }
    // Runs even when no "Others" category exists, so mappings are renamed in every case; running
    // the merge again changes nothing.
    db.exec(
        "UPDATE merchant_mappings SET categoryName = 'Other' " +
            "WHERE categoryName = 'Others' AND categoryType = 'expense'",
    )
}
