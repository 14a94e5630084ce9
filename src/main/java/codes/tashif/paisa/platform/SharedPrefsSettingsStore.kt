/*
 * Implements the settings store on an Android SharedPreferences instance, with reads passed
 * straight through. Each edit() call wraps one platform editor. Puts and removals stay staged
 * until apply writes them in the background or commit writes them synchronously and reports
 * success.
 */
package codes.tashif.paisa.platform

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Android SettingsStore over a SharedPreferences file; changes() backed by a change listener. */
class SharedPrefsSettingsStore(val prefs: SharedPreferences) : SettingsStore {
    override fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    override fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    override fun edit(): SettingsStore.Editor = object : SettingsStore.Editor {
            private val e = prefs.edit()

            // apply with a block is the Kotlin scope function, which returns this editor for
            // chaining; it is not the member apply() that writes the changes.
            override fun putString(key: String, value: String) = apply { e.putString(key, value) }

            override fun putBoolean(key: String, value: Boolean) = apply { e.putBoolean(key, value) }

            override fun putLong(key: String, value: Long) = apply { e.putLong(key, value) }

            override fun putInt(key: String, value: Int) = apply { e.putInt(key, value) }

            override fun remove(key: String) = apply { e.remove(key) }

            override fun apply() = e.apply()

            override fun commit(): Boolean = e.commit()
        }

    override fun changes(): Flow<Unit> = callbackFlow {
        // trySend never suspends inside the callback; if the flow's buffer is full, the signal is
        // dropped.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregisters when the collector cancels, so each collection keeps exactly one listener
        // for its lifetime.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
