/*
 * Produces a CategoriesViewModel for Koin by resolving the category repository and the snackbar
 * manager from the scope. The parameters holder is unused.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.ui.categories.CategoriesViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CategoriesViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Both lookups throw if the scope has no matching definition.
        return CategoriesViewModel(scope.get<CategoryRepository>(), scope.get<SnackbarManager>())
    }
}
