/*
 * Exposes the repository's provider, catalog and ladder flows and turns ladder actions from the UI
 * into repository calls, each launched as its own coroutine in viewModelScope. Index-based edits
 * pass a pure list transformation from LadderEdits through edit to repository.editLadder. Route
 * changes and loadRouteOptions also request relay route options for "relayroom" rungs. The
 * optionsAsked set lives as long as the view model and keeps loadRouteOptions from asking twice
 * for the same pair.
 */
package codes.tashif.paisa.ui.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.ai.AiRepository
import codes.tashif.paisa.ai.CatalogState
import codes.tashif.paisa.ai.ProviderStatus
import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ai.ladder.LadderState
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.ai.provider.RouteMode
import codes.tashif.paisa.ai.provider.ThinkingLevel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Controller for the model ladders: thinking choices, the reorder / thinking /
 * route / add actions, and tracking which relay (model, route) pairs already
 * had their route options requested so each is asked only once.
 */
class AiLadderViewModel(private val repository: AiRepository) : ViewModel() {
    val providers: StateFlow<List<ProviderStatus>> = repository.providers
    val catalog: StateFlow<CatalogState> = repository.catalog
    val ladders: StateFlow<LadderState> = repository.ladders

    /** Relay (model, route) pairs whose options were already requested. */
    private val optionsAsked = mutableSetOf<Pair<String, RouteMode>>()

    fun thinkingChoices(rung: Rung): List<ThinkingLevel> =
        repository.thinkingChoices(rung.providerId, rung.modelId, rung.routeMode)

    /**
     * Falls back to the default ladder when service is null and also when forService yields null
     * for a non-null service.
     */
    fun rungs(service: AiService?): List<Rung> =
        service?.let(ladders.value::forService) ?: ladders.value.default

    fun move(service: AiService?, index: Int, delta: Int) =
        edit(service) { LadderEdits.move(it, index, delta) }

    fun remove(service: AiService?, index: Int) =
        edit(service) { LadderEdits.remove(it, index) }

    fun setThinking(service: AiService?, index: Int, level: ThinkingLevel?) =
        edit(service) { rungs -> LadderEdits.update(rungs, index) { it.copy(thinking = level) } }

    fun setRouteMode(service: AiService?, index: Int, mode: RouteMode) {
        viewModelScope.launch {
            val updated = repository.editLadder(service) { rungs ->
                LadderEdits.update(rungs, index) { it.copy(routeMode = mode) }
            }
            // Refresh the route options of the changed relay rung.
            val rung = updated.getOrNull(index)
            // getOrNull covers an index past the end of the edited list, and the provider and mode
            // checks skip the refresh unless the rung at that index is a relay rung now holding
            // the requested mode.
            if (rung != null && rung.providerId == "relayroom" && rung.routeMode == mode) {
                repository.refreshRelayModelOptions(rung.modelId, mode)
            }
        }
    }

    fun loadRouteOptions(rungs: List<Rung>) {
        // Set.add returns false for a pair already present, so repeats within one list and across
        // calls are dropped; pairs are never removed, unlike setRouteMode, which refreshes every
        // time.
        rungs
            .filter { it.providerId == "relayroom" }
            .map { it.modelId to it.routeMode }
            .filter { optionsAsked.add(it) }
            .forEach { (model, mode) ->
                viewModelScope.launch { repository.refreshRelayModelOptions(model, mode) }
            }
    }

    fun add(service: AiService?, providerId: String, modelId: String) {
        viewModelScope.launch {
            repository.addRungWithOptions(service, Rung(providerId, modelId))
        }
    }

    fun useDefault(service: AiService) {
        viewModelScope.launch {
            repository.useDefaultLadder(service)
        }
    }

    /**
     * The list returned by editLadder is discarded here; only setRouteMode uses it.
     */
    private fun edit(service: AiService?, change: (List<Rung>) -> List<Rung>) {
        viewModelScope.launch {
            repository.editLadder(service, change)
        }
    }
}
