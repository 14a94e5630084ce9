package codes.tashif.paisa.ui.app

/** Modal add sheets shown by [AddSheetsHost]. */
enum class AddSheet {
    /**
     * Each entry has its own independent block in AddSheetsHost.
     */
    TRANSACTION, BUDGET, ACCOUNT, DEBT_PERSON
}
