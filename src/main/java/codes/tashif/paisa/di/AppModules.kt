/*
 * Declares the Koin bindings for the database, WorkManager, Android-bound services and background
 * workers, and gathers them with other modules into one list for start-up. Each get() resolves a
 * constructor argument by type, so a missing binding fails only when that object is first built.
 */
package codes.tashif.paisa.di

import androidx.work.WorkManager
import codes.tashif.paisa.ai.AiCredentialsStore
import codes.tashif.paisa.ai.store.AiConfigStore
import codes.tashif.paisa.ai.store.SharedPrefsAiStore
import codes.tashif.paisa.backup.BackupWorker
import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.export.AndroidPdfStatementRenderer
import codes.tashif.paisa.export.PdfStatementRenderer
import codes.tashif.paisa.export.TransactionExporter
import codes.tashif.paisa.sms.SmsReaderWorker
import codes.tashif.paisa.sms.SmsTransactionProcessor
import codes.tashif.paisa.sync.SyncWorker
import codes.tashif.paisa.ui.app.AndroidAppPlatform
import codes.tashif.paisa.ui.app.AppPlatform
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.workmanager.dsl.worker
import org.koin.dsl.module

/** Room database and WorkManager singletons. */
val databaseModule =
    module {
        // Bound to the AppDatabase type, so every request for AppDatabase shares one PaisaDatabase
        // instance.
        single<AppDatabase> { PaisaDatabase.get(androidContext()) }

        single { WorkManager.getInstance(androidContext()) }
    }

/** Android-bound services. */
val appModule =
    module {
        single { SmsTransactionProcessor(get(), get(), get(), get()) }
        single { AiConfigStore(SharedPrefsAiStore.aiConfig(androidContext())) }
        single { AiCredentialsStore(SharedPrefsAiStore.aiCredentials(androidContext())) }

        // factory builds a new exporter on each request; getOrNull passes null rather than failing
        // when the third argument has no binding.
        factory { TransactionExporter(get(), get(), getOrNull()) }
        single<PdfStatementRenderer> { AndroidPdfStatementRenderer() }

        // Platform integrations
        single<AppPlatform> { AndroidAppPlatform(androidContext()) }
    }

val workerModule =
    module {
        // worker lets Koin build these with injected arguments when WorkManager creates them.
        worker { SmsReaderWorker(get(), get(), get(), get()) }
        worker { BackupWorker(get(), get(), get()) }
        worker { SyncWorker(get(), get(), get()) }
    }

val paisaModules =
    listOf(
        databaseModule,
        daoModule,
        coreModule,
        aiServicesModule,
        cloudModule,
        appModule,
        viewModelModule,
        workerModule,
    )
