package codes.tashif.paisa.ui.app

/**
 * Binds onExternalActivityLaunched on the given view model as a zero-argument callback.
 */
private fun externalActivityLaunchedFromShell(viewModel: AppViewModel): () -> Unit = viewModel::onExternalActivityLaunched
