/*
 * Assembles a SettingsViewModel from ten scope-resolved collaborators. These span settings and
 * privacy state, AI, export, the category, transaction and SMS repositories, the SMS scan service
 * and the backup service. The Koin parameters holder is ignored.
 */
package codes.tashif.paisa.di

import androidx.lifecycle.ViewModel
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.backup.BackupService
import codes.tashif.paisa.core.PrivacySession
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.SmsInboxRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.export.TransactionExporter
import codes.tashif.paisa.sms.SmsScanService
import codes.tashif.paisa.ui.settings.SettingsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SettingsViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Each get call is positional, so its order must track the SettingsViewModel constructor
        // exactly. SettingsRepository comes first and BackupService last. If any one of the ten
        // definitions is absent from the scope, Koin throws before the view model exists.
        return SettingsViewModel(scope.get<SettingsRepository>(), scope.get<PrivacySession>(), scope.get<SnackbarManager>(), scope.get<AiRepository>(), scope.get<TransactionExporter>(), scope.get<CategoryRepository>(), scope.get<TransactionRepository>(), scope.get<SmsInboxRepository>(), scope.get<SmsScanService>(), scope.get<BackupService>())
    }
}
