package codes.tashif.paisa.sms

import kotlinx.coroutines.flow.Flow

/** Reads bank SMS from the device inbox into transactions in the background. */
interface SmsScanService {
    fun scanProgress(): Flow<SmsScanProgress>

    fun hasReadSmsPermission(): Boolean

    /** [forceFull] reads the whole inbox instead of the messages since the last scan. */
    fun startScan(forceFull: Boolean)

    /** Starts a scan of new messages unless one is already queued or running. */
    fun startScanIfIdle()

    fun cancelScan()
}
