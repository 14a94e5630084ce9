package codes.tashif.paisa.ui.app

/**
 * Returns the given view model's onExternalActivityLaunched as a bound callback taking no
 * arguments.
 */
private fun externalActivityLaunchedFromTabs(viewModel: AppViewModel): () -> Unit = viewModel::onExternalActivityLaunched
