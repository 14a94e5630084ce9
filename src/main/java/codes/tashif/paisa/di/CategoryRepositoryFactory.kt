/*
 * Constructs a CategoryRepository over the AppDatabase fetched from the Koin scope. Parameters are
 * ignored.
 */
package codes.tashif.paisa.di

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.repository.CategoryRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The declared return type is Any, so the repository's concrete type is not visible to callers at
 * compile time.
 */
class CategoryRepositoryFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        return CategoryRepository(scope.get<AppDatabase>())
    }
}
