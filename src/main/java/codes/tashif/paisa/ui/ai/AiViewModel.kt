package codes.tashif.paisa.ui.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.CatalogState
import codes.tashif.paisa.ai.ProviderStatus
import codes.tashif.paisa.ai.ladder.LadderState
import codes.tashif.paisa.ai.provider.AiProviderInfo
import codes.tashif.paisa.ai.provider.ApiStyle
import codes.tashif.paisa.core.SnackbarManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Drives the AI settings screens: providers, per-`AiService` fallback ladders, and the
 * model catalogue (refresh, custom providers). Operations delegate to [AiRepository].
 */
class AiViewModel(
    private val repository: AiRepository,
    private val snackbarManager: SnackbarManager,
) : ViewModel() {
    val providers: StateFlow<List<ProviderStatus>> = repository.providers
    val catalog: StateFlow<CatalogState> = repository.catalog
    val ladders: StateFlow<LadderState> = repository.ladders

    /**
     * Called when the AI settings screen opens: asks the repository to refresh the catalogue if
     * it is stale.
     */
    fun onOpen() {
        // Launched in `viewModelScope`, so the refresh is cancelled when the view model is
        // cleared.
        viewModelScope.launch { repository.refreshIfStale() }
    }

    /**
     * Re-fetches the catalogue; a failure is reported through a snackbar.
     */
    fun refreshCatalog() {
        viewModelScope.launch {
            // Only a failed `Result` is surfaced; a successful refresh shows nothing.
            repository.refreshCatalog().exceptionOrNull()?.let { error ->
                snackbarManager.show("Couldn't refresh the catalogue: ${error.message ?: "unknown error"}")
            }
        }
    }

    /**
     * Adds a user-defined endpoint. `onAdded` carries the new [AiProviderInfo]; `onError` carries
     * the validation message for the caller to display.
     */
    fun addCustomProvider(
        name: String,
        style: ApiStyle,
        baseUrl: String,
        onAdded: (AiProviderInfo) -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                // If this throws, neither the snackbar nor `onAdded` runs.
                val info = repository.addCustomProvider(name, style, baseUrl)
                snackbarManager.show("Added ${info.name}")
                onAdded(info)
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope still stops the coroutine instead of ending as
                // a handled error.
                throw error
            } catch (error: IllegalArgumentException) {
                onError(error.message ?: "Couldn't add the provider")
            }
        }
    }
}
