/*
 * Lists the full-screen destinations, each paired with its display title string.
 */
package codes.tashif.paisa.ui.app

enum class FullScreen(val title: String) {
    SMS_SETUP("SMS import"),
    APPEARANCE("Appearance"),
    AI("AI"),
    STATEMENT_IMPORT("Import statement"),
    MERCHANT_MAPPINGS("Merchant rules"),
    CATEGORIES("Categories"),
    CURRENCY("Currency"),
    BACKUP("Backup"),
    ABOUT("About")
}
