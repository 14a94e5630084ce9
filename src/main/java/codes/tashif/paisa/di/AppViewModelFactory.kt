/*
 * Supplies Koin with a fresh AppViewModel each time it is invoked. All eight constructor arguments
 * come from the scope, covering platform, data repositories, navigation, privacy, app-lock and
 * snackbar services. Caller parameters are ignored.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.ui.app.AppPlatform
import codes.tashif.paisa.ui.app.AppViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AppViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The order of the get calls must match the AppViewModel constructor's positional
        // parameters. Because several are distinct repository types, adding or reordering a
        // constructor parameter requires editing this line too. A missing definition for any type
        // makes Koin throw here.
        return AppViewModel(scope.get<AppPlatform>(), scope.get<AccountRepository>(), scope.get<TransactionRepository>(), scope.get<SettingsRepository>(), scope.get<AppNavigator>(), scope.get<PrivacySession>(), scope.get<AppLockGuard>(), scope.get<SnackbarManager>())
    }
}
