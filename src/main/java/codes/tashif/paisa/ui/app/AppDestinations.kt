/*
 * Compile-time string constants naming the app's screens, one per destination, usable wherever a
 * constant expression is required.
 */
package codes.tashif.paisa.ui.app

object AppDestinations {
    const val HOME = "home"
    const val ACCOUNTS = "accounts"
    const val BACKUP = "backup"
    const val ADD_TRANSACTION = "add_transaction"
    const val SMS_SETUP = "sms_setup"
    const val AI_SETTINGS = "ai_settings"
    const val STATEMENT_IMPORT = "statement_import"
}
