package codes.tashif.paisa.sync

/** Result of one sync pass: files received, files sent, and devices. */
data class SyncReport(val received: Int, val sent: Int, val devices: Int)
