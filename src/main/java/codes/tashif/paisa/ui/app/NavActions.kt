package codes.tashif.paisa.ui.app

/** Shell actions handed to the navigation UI. */
class NavActions(
    val scanRunning: Boolean,
    val onRescanSms: () -> Unit,
    val onOpenSmsSetup: () -> Unit,
    val onAdd: (AddSheet) -> Unit,
    val onShowShortcuts: () -> Unit,
)
