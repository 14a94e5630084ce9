package codes.tashif.paisa.ai.store

import codes.tashif.paisa.ai.AiCredentialsStore

/**
 * Moves the flat legacy credentials into the key store and config.
 *
 * The key is saved first; the config (with the migrated flag set) is committed only if
 * the key landed, so a key failure leaves the flag unset and the next run migrates again.
 * Legacy is cleared only after the flag lands.
 */
class LegacyMigrator(
    private val keys: AiKeyStore,
    private val configStore: AiConfigStore,
    private val legacyStore: AiCredentialsStore,
) {
    /** @return false when the key write or the config commit failed — legacy is kept. */
    suspend fun run(): Boolean {
        if (configStore.config.value.legacyMigrated) {
            // Already migrated: only clear any legacy data still left behind.
            if (legacyStore.hasLegacy()) legacyStore.clearLegacy()
            return true
        }

        val legacy = legacyStore.load()
        val migration = LegacyMigration.migrate(legacy, configStore.config.value)
        if (migration != null && !keys.save(migration.providerId, migration.apiKey)) {
            return false // key landed nowhere — don't set the flag, don't scrub legacy
        }

        // Commit the migrated config (or the current one when there was nothing to migrate)
        // with the flag set.
        val done = configStore.tryUpdate { current ->
            migration?.config?.copy(legacyMigrated = true)
                ?: current.copy(legacyMigrated = true)
        }
        if (!done) return false // can't persist the flag — legacy stays, retry next launch

        legacyStore.clearLegacy()
        return true
    }
}
