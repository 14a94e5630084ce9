package codes.tashif.paisa.data.repository

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.Settings
import kotlinx.coroutines.flow.Flow

/**
 * Thin wrapper around the settings DAO of [AppDatabase].
 */
class SettingsRepository(db: AppDatabase) {

    private val settingsDao = db.settingsDao()

    /**
     * Nullable, so observers must handle the state before any settings row exists.
     */
    val settings: Flow<Settings?> = settingsDao.getSettings()

    /**
     * One-shot read, unlike the settings flow. The transform overload builds on it.
     */
    suspend fun getSettings(): Settings? = settingsDao.getSettingsDirect()

    suspend fun update(settings: Settings) {
        settingsDao.updateSettings(settings)
    }

    /**
     * Reads the current row, applies [transform], and writes it back. No-op (returns `false`) when
     * no row exists yet.
     */
    suspend fun update(transform: (Settings) -> Settings): Boolean {
        // The read and the write are separate DAO calls, and transform runs only when a row was
        // found.
        val current = getSettings() ?: return false
        update(transform(current))
        return true
    }
}
