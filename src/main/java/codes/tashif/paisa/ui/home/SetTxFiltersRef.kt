/*
 * Function object that passes each TxFilters value straight to the view model's setTxFilters.
 */
package codes.tashif.paisa.ui.home

private class SetTxFiltersRef(private val viewModel: HomeViewModel) : (TxFilters) -> Unit {
    override fun invoke(filters: TxFilters) {
        viewModel.setTxFilters(filters)
    }
}
