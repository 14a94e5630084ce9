/*
 * Creates an SmsViewModel from the settings repository, the SMS inbox repository, the snackbar
 * manager and the SMS scan service. All four come from the Koin scope, and parameters are unused.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.sms.SmsScanService
import codes.tashif.paisa.ui.sms.SmsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SmsViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The four lookups run in constructor order on every invocation. A missing definition
        // aborts construction with a Koin exception.
        return SmsViewModel(scope.get<SettingsRepository>(), scope.get<SmsInboxRepository>(), scope.get<SnackbarManager>(), scope.get<SmsScanService>())
    }
}
