/*
 * Immutable value holding three integer counts: received, sent and devices.
 */
package codes.tashif.paisa.backup

data class SyncSummary(val received: Int, val sent: Int, val devices: Int)
