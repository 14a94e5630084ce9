/*
 * Constructs a DebtRepository backed by the AppDatabase resolved from the Koin scope. Parameters
 * go unused.
 */
package codes.tashif.paisa.di

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.repository.DebtRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The result is typed as Any, so callers must know the concrete type themselves.
 */
class DebtRepositoryFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        return DebtRepository(scope.get<AppDatabase>())
    }
}
