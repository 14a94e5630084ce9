/*
 * Resolves the transaction and settings repositories, the privacy session and the navigator from a
 * Koin scope, and on every call passes them in that order to a new AnalyticsViewModel.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.ui.analytics.AnalyticsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AnalyticsViewModelFactory :
    Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The params argument is ignored.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel =
        AnalyticsViewModel(
            scope.get<TransactionRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<PrivacySession>(),
            scope.get<AppNavigator>(),
        )
}
