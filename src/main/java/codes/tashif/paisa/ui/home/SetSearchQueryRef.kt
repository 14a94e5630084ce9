/*
 * Function object that forwards each query string to the view model's setSearchQuery.
 */
package codes.tashif.paisa.ui.home

private class SetSearchQueryRef(private val viewModel: HomeViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setSearchQuery(query)
    }
}
