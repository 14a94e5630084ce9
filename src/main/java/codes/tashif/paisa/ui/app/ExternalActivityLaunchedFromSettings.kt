package codes.tashif.paisa.ui.app

/**
 * Wraps onExternalActivityLaunched as a no-argument callback bound to the given view model.
 */
private fun externalActivityLaunchedFromSettings(viewModel: AppViewModel): () -> Unit = viewModel::onExternalActivityLaunched
