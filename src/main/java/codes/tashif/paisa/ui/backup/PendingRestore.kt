/*
 * Pairs a display label with the raw bytes of a pending restore.
 */
package codes.tashif.paisa.ui.backup

class PendingRestore(val label: String, val data: ByteArray)
