package codes.tashif.paisa.platform

import kotlinx.coroutines.flow.Flow

/**
 * A string→primitive key-value preference store: getters with defaults, an editor with
 * put/remove + apply/commit, and a change stream.
 * Values are opaque storage — callers own their keys and defaults.
 */
interface SettingsStore {
    /**
     * With a null default, a missing key returns null.
     */
    fun getString(key: String, defaultValue: String? = null): String?

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun getLong(key: String, defaultValue: Long): Long

    fun getInt(key: String, defaultValue: Int): Int

    /**
     * Nothing is stored until apply or commit is called on the returned editor.
     */
    fun edit(): Editor

    /** Emits Unit whenever any key changes. */
    fun changes(): Flow<Unit>

    /**
     * apply() returns nothing; commit() returns whether the write succeeded.
     */
    interface Editor {
        fun putString(key: String, value: String): Editor

        fun putBoolean(key: String, value: Boolean): Editor

        fun putLong(key: String, value: Long): Editor

        fun putInt(key: String, value: Int): Editor

        fun remove(key: String): Editor

        fun apply()

        fun commit(): Boolean
    }
}
