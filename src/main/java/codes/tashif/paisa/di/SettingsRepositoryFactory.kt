/*
 * Builds a SettingsRepository on top of the AppDatabase obtained from the Koin scope. Parameters
 * are not consulted.
 */
package codes.tashif.paisa.di

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.repository.SettingsRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The factory returns Any rather than SettingsRepository, so the concrete type is not exposed.
 */
class SettingsRepositoryFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        return SettingsRepository(scope.get<AppDatabase>())
    }
}
