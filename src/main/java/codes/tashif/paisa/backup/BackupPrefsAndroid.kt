package codes.tashif.paisa.backup

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import codes.tashif.paisa.platform.SharedPrefsSettingsStore

/**
 * The backup store on Android: EncryptedSharedPreferences when the keystore allows it, with a plain
 * store as the fallback so a broken keystore never takes the whole feature down.
 */
fun androidBackupPrefs(context: Context): BackupPrefs {
    val app = context.applicationContext
    // Any failure creating the master key or the encrypted file falls back to the plain store.
    val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            app,
            BackupPrefs.PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Exception) {
        // A separate file name, so data in the encrypted file is never read as plain text;
        // settings there are not visible after a fallback.
        app.getSharedPreferences(BackupPrefs.PREFS_NAME_FALLBACK, Context.MODE_PRIVATE)
    }
    return BackupPrefs(SharedPrefsSettingsStore(prefs))
}

/** An isolated backup store for unit tests, so they never touch keystore-backed prefs. */
fun testBackupPrefs(context: Context, name: String): BackupPrefs =
    BackupPrefs(
        SharedPrefsSettingsStore(
            context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE),
        ),
    )
