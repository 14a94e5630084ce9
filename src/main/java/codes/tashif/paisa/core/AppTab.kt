/*
 * Each tab pairs a stable string id, used when parsing stored tab lists, with a display label.
 */
package codes.tashif.paisa.core

/** The top-level destinations of the bottom navigation bar. */
enum class AppTab(val id: String, val label: String) {
    HOME("home", "Home"),
    ANALYTICS("analytics", "Analytics"),
    BUDGETS("budgets", "Budgets"),
    ACCOUNTS("accounts", "Accounts"),
    DEBTS("debts", "Debts"),
    MORE("more", "More");

    companion object {
        /**
         * Exact, case-sensitive match; unknown ids return null.
         */
        fun fromId(id: String): AppTab? = entries.find { it.id == id }
    }
}
