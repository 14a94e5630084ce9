package codes.tashif.paisa.ui.app

/**
 * Binds closeTransaction on the given view model as a zero-argument callback.
 */
private fun closeTransactionFromShell(viewModel: AppViewModel): () -> Unit = viewModel::closeTransaction
