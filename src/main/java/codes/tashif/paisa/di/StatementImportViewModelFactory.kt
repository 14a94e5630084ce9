/*
 * Wires a StatementImportViewModel from eleven dependencies resolved out of the Koin scope. These
 * include the statement notifier, extraction service and import use case, the AI repository and
 * ladder runner, four data repositories, the snackbar manager and the app-lock guard. The
 * parameters holder is ignored.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.statement.StatementExtractionService
import codes.tashif.paisa.statement.StatementImportUseCase
import codes.tashif.paisa.statement.StatementNotifier
import codes.tashif.paisa.ui.statement.StatementImportViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class StatementImportViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The argument order mirrors the constructor: notifier first, then account, category,
        // transaction and settings repositories, then AI repository, extraction service, ladder
        // runner, import use case, snackbar manager and lock guard. Reordering constructor
        // parameters without editing this call breaks compilation, or silently swaps arguments if
        // two parameters share a type.
        return StatementImportViewModel(scope.get<StatementNotifier>(), scope.get<AccountRepository>(), scope.get<CategoryRepository>(), scope.get<TransactionRepository>(), scope.get<SettingsRepository>(), scope.get<AiRepository>(), scope.get<StatementExtractionService>(), scope.get<AiLadderRunner>(), scope.get<StatementImportUseCase>(), scope.get<SnackbarManager>(), scope.get<AppLockGuard>())
    }
}
