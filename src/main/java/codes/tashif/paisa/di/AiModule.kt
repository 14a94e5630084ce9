package codes.tashif.paisa.di

import codes.tashif.paisa.ai.catalog.AiCacheStore
import codes.tashif.paisa.ai.catalog.FileAiCacheStore
import codes.tashif.paisa.statement.AndroidStatementNotifier
import codes.tashif.paisa.statement.StatementNotifier
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Android-only bindings. Both the cache file store and the statement notifier are built from the
 * Android `Context` supplied through `androidContext()`.
 */
val aiModule = module {
    // `single` gives one shared instance per Koin container, built on first request;
    // `androidContext()` fails unless startKoin registered a Context.
    single<AiCacheStore> { FileAiCacheStore(androidContext()) }
    single<StatementNotifier> { AndroidStatementNotifier(androidContext()) }
}
