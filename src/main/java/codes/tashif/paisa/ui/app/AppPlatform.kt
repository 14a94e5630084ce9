package codes.tashif.paisa.ui.app

/**
 * Abstraction over platform-specific capabilities needed by the shared UI
 * that cannot be expressed in common code.
 */
interface AppPlatform {
    /** Returns the app version string for display in settings. */
    val versionName: String

    /** Refreshes all placed home-screen widgets. */
    suspend fun refreshWidgets()
}
