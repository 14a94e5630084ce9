/*
 * Assembles a HomeViewModel from five repositories, the navigator and the privacy session, all
 * resolved from the Koin scope passed in. The class implements Function2 so that it can stand
 * where Koin expects a definition lambda that takes a scope and parameters.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.ui.home.HomeViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class HomeViewModelFactory :
    Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Parameters passed at injection time are not used, and all inputs come from the scope.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel =
        HomeViewModel(
            scope.get<AccountRepository>(),
            scope.get<CategoryRepository>(),
            scope.get<TransactionRepository>(),
            scope.get<DebtRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<AppNavigator>(),
            scope.get<PrivacySession>(),
        )
}
