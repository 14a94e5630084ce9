/*
 * Resolves the account, category, transaction, debt and settings repositories, plus the navigator
 * and snackbar manager, from a Koin scope and builds a TransactionViewModel with them. The
 * parameters holder is not consulted, so values a caller passes at injection time have no effect
 * on the result.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.AppNavigator
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.AccountRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.DebtRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.ui.transaction.TransactionViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TransactionViewModelFactory :
    Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel =
        TransactionViewModel(
            scope.get<AccountRepository>(),
            scope.get<CategoryRepository>(),
            scope.get<TransactionRepository>(),
            scope.get<DebtRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<AppNavigator>(),
            scope.get<SnackbarManager>(),
        )
}
