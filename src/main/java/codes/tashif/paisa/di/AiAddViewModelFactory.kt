/*
 * Creates an AiAddViewModel by resolving its seven dependencies, from the quick-add service to the
 * app lock guard, out of the given Koin scope. The factory holds no state, so one instance can
 * serve every request.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.ai.QuickAddService
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.ui.quickadd.AiAddViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AiAddViewModelFactory :
    Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The arguments must follow the constructor's parameter order, and scope.get throws a Koin
     * exception when a type has no definition.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel =
        AiAddViewModel(
            scope.get<QuickAddService>(),
            scope.get<AccountRepository>(),
            scope.get<CategoryRepository>(),
            scope.get<TransactionRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<SnackbarManager>(),
            scope.get<AppLockGuard>(),
        )
}
