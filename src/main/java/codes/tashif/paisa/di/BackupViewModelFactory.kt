/*
 * Builds a BackupViewModel from the backup service and the app-lock guard, both resolved from the
 * Koin scope. The call-site parameters are not read.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.backup.BackupService
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.ui.backup.BackupViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class BackupViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The backup service and lock guard are looked up on every invocation, not cached by this
        // factory.
        return BackupViewModel(scope.get<BackupService>(), scope.get<AppLockGuard>())
    }
}
