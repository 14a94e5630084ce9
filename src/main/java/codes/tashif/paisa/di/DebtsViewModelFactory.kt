/*
 * Builds a DebtsViewModel from the debt and settings repositories, the navigator and the snackbar
 * manager, all looked up in a Koin scope.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.ui.debts.DebtsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DebtsViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * If any definition is missing, scope.get throws, so construction fails rather than receiving
     * null.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel =
        DebtsViewModel(
            scope.get<DebtRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<AppNavigator>(),
            scope.get<SnackbarManager>(),
        )
}
