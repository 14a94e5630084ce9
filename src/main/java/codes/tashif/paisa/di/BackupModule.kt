/*
 * Declares a Koin module that provides one instance each of backup preferences, the cloud platform
 * and backup service hooks. Each is built from the application context when first requested.
 */
package codes.tashif.paisa.di

import codes.tashif.paisa.backup.AndroidBackupHooks
import codes.tashif.paisa.backup.AndroidCloudPlatform
import codes.tashif.paisa.backup.BackupPrefs
import codes.tashif.paisa.backup.BackupServiceHooks
import codes.tashif.paisa.backup.CloudPlatform
import codes.tashif.paisa.backup.androidBackupPrefs
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val backupModule = module(createdAtStart = false) {
    single<BackupPrefs> { androidBackupPrefs(androidContext()) }
    single<CloudPlatform> { AndroidCloudPlatform(androidContext(), get()) }
    single<BackupServiceHooks> { AndroidBackupHooks(androidContext()) }
}
