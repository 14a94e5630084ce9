package codes.tashif.paisa.ui.app

/**
 * Wraps closeTransaction as a no-argument callback bound to the given view model.
 */
private fun closeTransactionFromSheet(viewModel: AppViewModel): () -> Unit = viewModel::closeTransaction
