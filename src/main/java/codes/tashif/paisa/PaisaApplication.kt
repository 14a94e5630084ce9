package codes.tashif.paisa

import android.app.Application
import androidx.work.Configuration
import codes.tashif.paisa.di.aiModule
import codes.tashif.paisa.di.backupModule
import codes.tashif.paisa.di.paisaModules
import codes.tashif.paisa.di.smsModule
import codes.tashif.paisa.sync.SyncScheduling
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.workmanager.factory.KoinWorkerFactory
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class PaisaApplication : Application(), Configuration.Provider {

    /**
     * WorkManager reads this configuration when it initializes. KoinWorkerFactory builds workers
     * from Koin definitions instead of through WorkManager's default factory.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(KoinWorkerFactory()).build()

    override fun onCreate() {
        super.onCreate()
        // Koin's GlobalContext is process-wide and a second startKoin on it throws, so stop any
        // instance already started before starting again.
        if (GlobalContext.getOrNull() != null) stopKoin()
        startKoin {
            androidContext(this@PaisaApplication)
            // All four module sets are loaded together into the single process-wide context.
            modules(paisaModules + smsModule + backupModule + aiModule)
        }
        // Start watching local changes for background sync.
        SyncScheduling.watchLocalChanges(this)
    }
}
