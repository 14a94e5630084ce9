/*
 * Supplies BudgetsViewModel instances to Koin: each invocation fetches five dependencies from the
 * scope and calls the constructor with them.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.BudgetRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.ui.budgets.BudgetsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class BudgetsViewModelFactory :
    Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Nothing is cached here, so every call yields a new view model. Whether the repositories it
     * receives are shared depends on how the scope defines them.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel =
        BudgetsViewModel(
            scope.get<BudgetRepository>(),
            scope.get<CategoryRepository>(),
            scope.get<TransactionRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<SnackbarManager>(),
        )
}
