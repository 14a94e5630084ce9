/*
 * Builds an AccountsViewModel from a Koin scope, shaped as a two-argument function so that a Koin
 * definition can call it directly. Each call resolves six dependencies with scope.get and passes
 * them to the constructor in its parameter order. The parameters holder is never read.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.ui.accounts.AccountsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AccountsViewModelFactory :
    Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel =
        AccountsViewModel(
            scope.get<AccountRepository>(),
            scope.get<TransactionRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<AppNavigator>(),
            scope.get<SnackbarManager>(),
            scope.get<PrivacySession>(),
        )
}
