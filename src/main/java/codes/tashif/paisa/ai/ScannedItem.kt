/*
 * One named line item read from a scanned bill, with its amount; ScannedBill holds a list of
 * these.
 */
package codes.tashif.paisa.ai

data class ScannedItem(val name: String, val amount: Double)
