/*
 * Builds an AiLadderViewModel for Koin by resolving its AiRepository from the given scope. The
 * parameters holder is ignored.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ui.ai.AiLadderViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AiLadderViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return AiLadderViewModel(scope.get<AiRepository>())
    }
}
