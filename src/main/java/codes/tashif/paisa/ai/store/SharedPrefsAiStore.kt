/*
 * Adapts a SharedPreferences file to the key-value store interface: reads return stored strings,
 * and writes apply a batch of puts and removals through one editor. The companion opens the two
 * files from the application context.
 */
package codes.tashif.paisa.ai.store

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * [AiKeyValueStore] over a [SharedPreferences] file. Two instances are used:
 *  - [aiConfig] — plain prefs (the config is not a secret).
 *  - [aiCredentials] — [EncryptedSharedPreferences] (Android Keystore envelope).
 */
class SharedPrefsAiStore(private val prefs: SharedPreferences) : AiKeyValueStore {

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun contains(key: String): Boolean = prefs.contains(key)

    /**
     * Entries whose value isn't a String, such as ints or booleans, are dropped, so the map holds
     * only string values.
     */
    override fun strings(): Map<String, String> =
        prefs.all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()

    /**
     * All changes share one editor and one synchronous commit, which returns false when the write
     * fails.
     */
    override fun commit(changes: Map<String, String?>): Boolean = prefs.edit().apply {
        for ((key, value) in changes) {
            // A null value deletes the key, e.g. mapOf("k" to null) removes "k".
            if (value == null) remove(key) else putString(key, value)
        }
    }.commit()

    companion object {
        /** Plain config file. */
        fun aiConfig(context: Context): SharedPrefsAiStore =
            SharedPrefsAiStore(
                context.applicationContext.getSharedPreferences(
                    "paisa_ai_config", Context.MODE_PRIVATE,
                ),
            )

        /** Encrypted file for API keys. */
        fun aiCredentials(context: Context): SharedPrefsAiStore =
            SharedPrefsAiStore(openCredentials(context))

        // Keys saved during the fallback go to a different file name, so a later successful
        // encrypted open won't find them.
        private fun openCredentials(context: Context): SharedPreferences = try {
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                "paisa_ai_credentials",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (_: Exception) {
            // Keystore-backed crypto unavailable — fall back to plain prefs rather than
            // crashing.
            context.applicationContext.getSharedPreferences(
                "paisa_ai_credentials_plain", Context.MODE_PRIVATE,
            )
        }
    }
}
