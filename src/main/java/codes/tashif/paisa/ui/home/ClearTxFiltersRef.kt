/*
 * Wraps the view model's clear-filters call as a no-argument function object.
 */
package codes.tashif.paisa.ui.home

private class ClearTxFiltersRef(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearTxFilters()
    }
}
