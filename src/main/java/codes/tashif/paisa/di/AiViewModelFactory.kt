/*
 * Creates an AiViewModel by resolving the AI repository and the snackbar manager from the Koin
 * scope. Each call yields a new instance, and parameters are ignored.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.ui.ai.AiViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AiViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return AiViewModel(scope.get<AiRepository>(), scope.get<SnackbarManager>())
    }
}
