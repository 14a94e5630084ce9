/*
 * Koin modules that wire the app's object graph: DAOs come from a shared AppDatabase, repositories
 * and AI services are built on those DAOs and on each other, ViewModels sit on top, and the backup
 * and sync classes are declared separately. Koin resolves each constructor parameter by type when
 * an instance is first requested, so the order of declarations inside or across modules does not
 * matter. All of these modules must be loaded together for the dependency chains to resolve.
 */
package codes.tashif.paisa.di

import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.BillScanService
import codes.tashif.paisa.ai.QuickAddService
import codes.tashif.paisa.ai.catalog.LiveModelLister
import codes.tashif.paisa.ai.catalog.ModelCatalog
import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.ai.provider.ProviderClient
import codes.tashif.paisa.ai.store.AiKeyStore
import codes.tashif.paisa.ai.store.LegacyMigrator
import codes.tashif.paisa.backup.BackupManager
import codes.tashif.paisa.backup.BackupService
import codes.tashif.paisa.backup.CloudBackupService
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.BudgetRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.statement.StatementExtractionService
import codes.tashif.paisa.statement.StatementImportUseCase
import codes.tashif.paisa.sync.SyncManager
import codes.tashif.paisa.ui.accounts.AccountsViewModel
import codes.tashif.paisa.ui.ai.AiLadderViewModel
import codes.tashif.paisa.ui.ai.AiProviderViewModel
import codes.tashif.paisa.ui.ai.AiViewModel
import codes.tashif.paisa.ui.analytics.AnalyticsViewModel
import codes.tashif.paisa.ui.app.AppViewModel
import codes.tashif.paisa.ui.backup.BackupViewModel
import codes.tashif.paisa.ui.budgets.BudgetsViewModel
import codes.tashif.paisa.ui.categories.CategoriesViewModel
import codes.tashif.paisa.ui.debts.DebtsViewModel
import codes.tashif.paisa.ui.home.HomeViewModel
import codes.tashif.paisa.ui.onboarding.OnboardingViewModel
import codes.tashif.paisa.ui.quickadd.AiAddViewModel
import codes.tashif.paisa.ui.settings.SettingsViewModel
import codes.tashif.paisa.ui.sms.SmsViewModel
import codes.tashif.paisa.ui.statement.StatementImportViewModel
import codes.tashif.paisa.ui.transaction.TransactionViewModel

import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * Each DAO is a singleton taken from whatever AppDatabase the container holds, so every repository
 * shares one database instance. If no AppDatabase definition is loaded, resolving any DAO fails at
 * runtime.
 */
val daoModule = module {
    single { get<AppDatabase>().accountDao() }
    single { get<AppDatabase>().categoryDao() }
    single { get<AppDatabase>().transactionDao() }
    single { get<AppDatabase>().budgetDao() }
    single { get<AppDatabase>().savingsGoalDao() }
    single { get<AppDatabase>().recurringTransactionDao() }
    single { get<AppDatabase>().settingsDao() }
    single { get<AppDatabase>().unrecognizedSmsDao() }
    single { get<AppDatabase>().merchantMappingDao() }
    single { get<AppDatabase>().debtDao() }
}

/**
 * singleOf builds each class through its constructor reference and reuses one instance afterwards.
 * State held by the navigator, lock guard, privacy session or snackbar manager is therefore shared
 * by every class that injects them.
 */
val coreModule = module {
    singleOf(::AppNavigator)
    singleOf(::AppLockGuard)
    singleOf(::PrivacySession)
    singleOf(::SnackbarManager)

    // Repositories over the DAOs.
    singleOf(::AccountRepository)
    singleOf(::BudgetRepository)
    singleOf(::CategoryRepository)
    singleOf(::DebtRepository)
    singleOf(::SettingsRepository)
    singleOf(::SmsInboxRepository)
    singleOf(::TransactionRepository)
}

/**
 * Two singletons of the same type here would make type-based resolution ambiguous, so each service
 * class is declared once. A constructor cycle between these classes would fail on first
 * resolution.
 */
val aiServicesModule = module {
    // Key store, model catalog, the ladder runner and the domain services built on them.
    singleOf(::AiKeyStore)
    singleOf(::LegacyMigrator)
    singleOf(::ModelCatalog)
    singleOf(::LiveModelLister)
    singleOf(::ProviderClient)
    singleOf(::AiLadderRunner)
    singleOf(::AiRepository)
    singleOf(::StatementExtractionService)
    singleOf(::StatementImportUseCase)
    singleOf(::QuickAddService)
    singleOf(::BillScanService)
}

/**
 * viewModelOf registers a factory rather than a singleton. Each ViewModelStoreOwner gets its own
 * instance, which survives configuration changes, while the dependencies it receives are the
 * shared singletons above.
 */
val viewModelModule = module {
    viewModelOf(::AppViewModel)
    viewModelOf(::HomeViewModel)
    viewModelOf(::AnalyticsViewModel)
    viewModelOf(::BudgetsViewModel)
    viewModelOf(::AccountsViewModel)
    viewModelOf(::DebtsViewModel)
    viewModelOf(::TransactionViewModel)
    viewModelOf(::AiAddViewModel)
    viewModelOf(::OnboardingViewModel)
    viewModelOf(::SettingsViewModel)
    viewModelOf(::CategoriesViewModel)
    viewModelOf(::SmsViewModel)
    viewModelOf(::StatementImportViewModel)
    viewModelOf(::BackupViewModel)
    viewModelOf(::AiViewModel)
    viewModelOf(::AiProviderViewModel)
    viewModelOf(::AiLadderViewModel)
}

/**
 * These definitions pass explicit get() calls, and each get() infers its type from its argument
 * position. A constructor parameter added to one of these classes needs a matching get() here.
 * Code that asks for BackupService receives the CloudBackupService instance, because that binding
 * is registered only under the interface type.
 */
val cloudModule = module {
    // Backup/restore core.
    single { BackupManager(get(), get(), get()) }
    // Cloud sync.
    single { SyncManager(get(), get(), get()) }
    // Cloud backup client, bound to the BackupService interface.
    single<BackupService> { CloudBackupService(get(), get(), get()) }
}
