/*
 * Pairs one person with their amount; compute fills amounts in whole paise.
 */
package codes.tashif.paisa.ui.debts.split

data class SplitShare(val person: SplitPerson, val amount: Double)
