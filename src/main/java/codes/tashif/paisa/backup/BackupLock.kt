package codes.tashif.paisa.backup

import kotlinx.coroutines.sync.Mutex

/** Serializes backup work within a process. */
internal object BackupLock {
    /**
     * Mutex is not reentrant: a holder that locks again suspends forever. It does not guard
     * against other processes.
     */
    val mutex = Mutex()
}
