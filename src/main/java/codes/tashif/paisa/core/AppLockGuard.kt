package codes.tashif.paisa.core

import codes.tashif.paisa.platform.nowMillis

/**
 * Decides whether returning to the foreground should start a new
 * lock session or continue an existing one.
 *
 * Launching another activity sends the host activity to the background.
 * [onExternalActivityLaunched] marks the departure and
 * [onReturnToForeground] grants a grace period of
 * [EXTERNAL_ACTIVITY_GRACE_MS] for the return; longer absences still
 * lock. State is in-memory only.
 */
class AppLockGuard {

    /**
     * Volatile so a launch marked on one thread is seen by a foreground handler on another.
     */
    @Volatile
    private var externalActivityStartedAt: Long? = null

    /** Mark an in-app launch of another Activity (picker, share sheet…). */
    fun onExternalActivityLaunched() {
        externalActivityStartedAt = nowMillis()
    }

    /** True when a launched Activity has not yet returned. */
    val isExternalActivityPending: Boolean
        get() = externalActivityStartedAt != null

    /**
     * Called from a foreground handler. Clears the pending flag and returns
     * true when the launched Activity was away longer than the grace period.
     * Returns false when no launch was pending.
     */
    fun onReturnToForeground(): Boolean {
        // With no pending launch, return false and leave the locking decision to the caller.
        val startedAt = externalActivityStartedAt ?: return false
        // Cleared before the time check, so each launch grants its grace period once only.
        externalActivityStartedAt = null
        // For example, leaving at 0 ms and returning at 120_000 ms gives false, and one
        // millisecond later gives true.
        return nowMillis() - startedAt > EXTERNAL_ACTIVITY_GRACE_MS
    }

    private companion object {
        /** Grace for an own Activity's return. */
        const val EXTERNAL_ACTIVITY_GRACE_MS = 120_000L
    }
}
