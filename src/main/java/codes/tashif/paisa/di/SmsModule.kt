/*
 * Lazily registers one SMS scan service, built from the app context and a WorkManager taken from
 * the container.
 */
package codes.tashif.paisa.di

import androidx.work.WorkManager
import codes.tashif.paisa.sms.AndroidSmsScanService
import codes.tashif.paisa.sms.SmsScanService
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val smsModule = module(createdAtStart = false) {
    single<SmsScanService> { AndroidSmsScanService(androidContext(), get<WorkManager>()) }
}
