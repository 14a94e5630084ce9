/*
 * Creates an AiProviderViewModel from three dependencies that it resolves from the Koin scope.
 * Anything passed through the parameters holder is never read.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.ui.ai.AiProviderViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AiProviderViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The arguments are resolved left to right in constructor order. If any of these types has
        // no definition in the scope, Koin throws and no view model is built.
        return AiProviderViewModel(scope.get<AiRepository>(), scope.get<AiLadderRunner>(), scope.get<SnackbarManager>())
    }
}
