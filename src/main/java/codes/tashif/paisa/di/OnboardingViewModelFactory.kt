/*
 * Creates an OnboardingViewModel from just the settings repository and the navigator, both
 * resolved from the Koin scope on each call. Injection parameters are ignored.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.ui.onboarding.OnboardingViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class OnboardingViewModelFactory :
    Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel =
        OnboardingViewModel(
            scope.get<SettingsRepository>(),
            scope.get<AppNavigator>(),
        )
}
