/*
 * Problems that compute and computeBill flag on a split; null means none.
 */
package codes.tashif.paisa.ui.debts.split

enum class SplitProblem { NO_TOTAL, NO_PEOPLE, NOTHING_ASSIGNED, OVER_TOTAL, NEEDS_ME }
