/*
 * Pairs a transaction draft with its origin string; QuickAddResult lists these next to failures.
 */
package codes.tashif.paisa.ai

data class SourcedDraft(val draft: TransactionDraft, val origin: String)
