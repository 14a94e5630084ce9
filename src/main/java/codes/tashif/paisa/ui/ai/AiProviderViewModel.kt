/*
 * Backs the AI provider settings screen by passing through the repository's provider and catalog
 * flows and turning each user action into a coroutine on viewModelScope that calls AiRepository or
 * AiLadderRunner, with feedback sent to SnackbarManager. Two private flows hold state that only
 * this screen needs: the last connection test result tagged with its provider id, and the id whose
 * model list is being refreshed. Saving clears the test result, and when a key was entered it then
 * starts a model refresh.
 */
package codes.tashif.paisa.ui.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.AiTestResult
import codes.tashif.paisa.ai.CatalogState
import codes.tashif.paisa.ai.ProviderStatus
import codes.tashif.paisa.ai.ladder.AiLadderRunner
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.core.SnackbarManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AiProviderViewModel(
    private val repository: AiRepository,
    private val runner: AiLadderRunner,
    private val snackbarManager: SnackbarManager,
) : ViewModel() {
    val providers: StateFlow<List<ProviderStatus>> = repository.providers
    val catalog: StateFlow<CatalogState> = repository.catalog

    /**
     * Null when there is nothing to show; save and key removal reset it because the outcome no
     * longer matches the config.
     */
    private val _test = MutableStateFlow<Pair<String, AiTestResult>?>(null)

    /** Last test outcome, scoped to the provider it ran against. */
    val test: StateFlow<Pair<String, AiTestResult>?> = _test.asStateFlow()

    /**
     * Holds a single id, so if two refreshes overlap, the first to finish sets null while the
     * other is still running.
     */
    private val _refreshing = MutableStateFlow<String?>(null)

    /** Provider id whose model list is currently refreshing. */
    val refreshing: StateFlow<String?> = _refreshing.asStateFlow()

    /** Empty when no key is saved for the provider. */
    fun savedKey(providerId: String): String = repository.key(providerId).orEmpty()

    /** Whether the saved config still holds the provider ([providers] follows it a moment later). */
    fun exists(providerId: String): Boolean = repository.provider(providerId) != null

    fun save(
        status: ProviderStatus,
        key: String,
        baseUrl: String?,
        onError: (String) -> Unit,
    ) {
        val id = status.info.id
        viewModelScope.launch {
            if (baseUrl != null && baseUrl.trim().trimEnd('/') != status.baseUrl) {
                try {
                    if (status.info.custom) {
                        // Custom providers store a blank URL as null and any other text as given.
                        repository.setBaseUrl(id, baseUrl.ifBlank { null })
                    } else {
                        // A blank or default URL clears the override.
                        val value =
                            baseUrl
                                .takeUnless { it.isBlank() || it.trim().trimEnd('/') == status.info.defaultBaseUrl }
                        repository.setBaseUrl(id, value)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so a cancelled scope still ends the coroutine instead of going on
                    // to save the key.
                    throw e
                } catch (e: IllegalArgumentException) {
                    onError(e.message ?: "That base URL isn't allowed")
                    // Returning here skips the key save, the snackbar, the reset and the refresh,
                    // so nothing is applied when the URL is rejected.
                    return@launch
                }
            }
            // Key second, once the URL has passed: a rejected URL must not
            // leave the key saved.
            if (key.isNotBlank()) repository.saveKey(id, key.trim())
            snackbarManager.show("Saved ${status.info.name}")
            _test.value = null
            // The model list is fetched once a key is saved.
            if (key.isNotBlank()) refreshModels(id)
        }
    }

    fun removeKey(status: ProviderStatus) {
        viewModelScope.launch {
            repository.removeKey(status.info.id)
            _test.value = null
            snackbarManager.show("Removed the ${status.info.name} key")
        }
    }

    fun testConnection(providerId: String) {
        viewModelScope.launch {
            // A placeholder is published first so the screen shows progress for this provider
            // while the runner works.
            _test.value = providerId to AiTestResult("Testing…", false)
            val result =
                runner
                    .testProvider(
                        providerId,
                    ).fold(
                        onSuccess = { AiTestResult(it, false) },
                        onFailure = { AiTestResult("Failed: ${it.message ?: "unknown error"}", true) },
                    )
            // The flag is true only on failure; on success the runner's own text is shown.
            _test.value = providerId to result
        }
    }

    fun refreshModels(providerId: String) {
        viewModelScope.launch {
            // Cleared below once the Result comes back, whether it succeeded or failed, because a
            // failure only shows a snackbar.
            _refreshing.value = providerId
            repository
                .refreshProviderModels(
                    providerId,
                ).onFailure { snackbarManager.show("Couldn't list models: ${it.message ?: "unknown error"}") }
            _refreshing.value = null
        }
    }

    fun addModel(
        providerId: String,
        modelId: String,
    ) {
        viewModelScope.launch {
            repository.addModel(providerId, modelId)
            // The snackbar shows the trimmed id, while the repository receives modelId exactly as
            // passed.
            snackbarManager.show("Added ${modelId.trim()}")
        }
    }

    fun removeModel(
        providerId: String,
        modelId: String,
    ) {
        viewModelScope.launch { repository.removeModel(providerId, modelId) }
    }

    fun addToLadder(
        providerId: String,
        modelId: String,
        service: AiService?,
    ) {
        viewModelScope.launch {
            // A null service is passed through unchanged, and ladderTitle(service) names the
            // target ladder in the message.
            repository.addRungWithOptions(service, Rung(providerId, modelId))
            snackbarManager.show("Added to ${ladderTitle(service)}")
        }
    }

    fun deleteProvider(
        status: ProviderStatus,
        onDeleted: () -> Unit,
    ) {
        viewModelScope.launch {
            repository.deleteCustomProvider(status.info.id)
            snackbarManager.show("Deleted ${status.info.name}")
            // Runs only after the delete call returns, so the caller can leave the screen knowing
            // the provider is gone.
            onDeleted()
        }
    }
}
