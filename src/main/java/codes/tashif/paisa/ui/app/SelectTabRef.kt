package codes.tashif.paisa.ui.app

import codes.tashif.paisa.core.AppTab

/**
 * Exposes selectTab on the given view model as an (AppTab) -> Unit callback.
 */
private fun selectTabRef(viewModel: AppViewModel): (AppTab) -> Unit = viewModel::selectTab
