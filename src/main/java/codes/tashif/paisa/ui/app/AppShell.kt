/*
 * Builds the app's top-level frame and picks its layout from the window width. Compact widths use
 * a bottom bar, and a selected record or an open full screen replaces the whole shell. Wider
 * widths add a rail, or a drawer at the largest width, and show records, settings or a summary
 * beside the tab content. State comes in as collected flows from AppViewModel, SmsViewModel and
 * DebtsViewModel, and a ShellState tracks open sheets and screens and is shared through
 * LocalShellState. Tab content always goes through TabContent, which keeps each tab's saveable
 * state in a holder that AppShell must provide through LocalTabStates first.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.ui.accounts.AccountsScreen
import codes.tashif.paisa.ui.analytics.AnalysisScreen
import codes.tashif.paisa.ui.budgets.BudgetsScreen
import codes.tashif.paisa.ui.components.LocalFloatingNavInset
import codes.tashif.paisa.ui.components.riseIn
import codes.tashif.paisa.ui.debts.DebtsScreen
import codes.tashif.paisa.ui.debts.DebtsViewModel
import codes.tashif.paisa.ui.home.HomeSummaryPane
import codes.tashif.paisa.ui.home.RecordsScreen
import codes.tashif.paisa.ui.platform.PageKeys
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.platform.isWebPlatform
import codes.tashif.paisa.ui.platform.setWindowTitle
import codes.tashif.paisa.ui.settings.MoreScreen
import codes.tashif.paisa.ui.sms.SmsViewModel
import codes.tashif.paisa.ui.transaction.TransactionDetailScreen
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import org.koin.compose.viewmodel.koinViewModel

/**
 * Stable home for tab-keyed UI state, so it survives in-tab navigation
 * (e.g. opening a record's detail and coming back) instead of living inside
 * the conditionally-composed screen itself.
 */
private val LocalTabStates = staticCompositionLocalOf<SaveableStateHolder> {
    // Reading LocalTabStates outside AppShell's provider fails at once, so TabContent can only be
    // composed inside that CompositionLocalProvider.
    error("TabContent needs AppShell's SaveableStateHolder")
}

/**
 * On compact widths, an open record or full screen returns early. Everything declared after those
 * returns leaves composition while the takeover lasts: snackbar collection, the back handler,
 * shortcuts and the add sheets.
 */
@Composable
fun AppShell(
    viewModel: AppViewModel,
    smsViewModel: SmsViewModel = koinViewModel(),
    debtsViewModel: DebtsViewModel = koinViewModel(),
) {
    val tab by viewModel.currentTab.collectAsState()
    val selectedTxnId by viewModel.selectedTransactionId.collectAsState()
    val scanProgress by smsViewModel.smsScanProgress.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val navTabs by viewModel.navTabs.collectAsState()
    val pendingDebtPersonId by debtsViewModel.openDebtPersonId.collectAsState()
    // The shell state holds the stack of open full screens and sheets; topScreen and selectionMode
    // are read from it below.
    val shell = rememberShellState()
    // A single holder for every tab, keyed by tab name in TabContent, so each tab's saved state
    // outlives its screen leaving composition.
    val tabState = rememberSaveableStateHolder()
    val snackbar = remember { SnackbarHostState() }
    // Height of the bottom snackbar, used to lift the FAB clear of it.
    var snackbarHeightPx by remember { mutableFloatStateOf(0f) }
    // Whether the keyboard shortcut list is showing.
    var showShortcuts by remember { mutableStateOf(false) }

    // Widget deep links: act on the pending destination, then consume it.
    val widgetDestination by viewModel.pendingWidgetDestination.collectAsState()
    // Re-runs whenever the pending destination changes. After a handled value is consumed, the
    // effect runs again with null, which matches no branch and is not consumed again. A string
    // that matches no branch is still consumed without acting.
    LaunchedEffect(widgetDestination) {
        when (widgetDestination) {
            "add_transaction" -> shell.open(AddSheet.TRANSACTION)
            "statement_import" -> shell.open(FullScreen.STATEMENT_IMPORT)
            "backup" -> shell.open(FullScreen.BACKUP)
            "sms_setup" -> shell.open(FullScreen.SMS_SETUP)
            "ai_settings" -> shell.open(FullScreen.AI)
            // Plain navigation needs no shell state — close any open record, then move to the tab.
            "home" -> {
                // selectedTxnId is the value seen when the effect launched, so an open record is
                // closed before the tab changes.
                if (selectedTxnId != null) viewModel.closeTransaction()
                viewModel.selectTab(AppTab.HOME)
            }
            "accounts" -> {
                if (selectedTxnId != null) viewModel.closeTransaction()
                viewModel.selectTab(AppTab.ACCOUNTS)
            }
        }
        // Consumes on every non-null value, including one that matched no branch, so that value
        // cannot fire again.
        if (widgetDestination != null) viewModel.consumeWidgetDestination()
    }

    // Layout by window width: compact keeps the bottom bar, wider widths show a
    // rail (a drawer at large), and expanded and up show settings and the
    // selected record beside the content.
    val shellWidth = windowWidth()
    // Every width other than COMPACT counts as wide; this picks the rail or drawer over the bottom
    // bar.
    val twoPane = shellWidth != WindowWidth.COMPACT
    // Only wide web layouts count as desktop: the rail or drawer then carries the nav actions and
    // the FAB is hidden.
    val desktop = twoPane && isWebPlatform
    // Relies on WindowWidth ordering: EXPANDED and every larger width count as rail mode.
    val railMode = shellWidth >= WindowWidth.EXPANDED
    // Only the LARGE width uses the drawer, the fixed-width detail pane, the home summary pane and
    // shortcuts for every tab.
    val largeDetailPane = shellWidth == WindowWidth.LARGE
    // In rail mode a selected record opens beside the content instead of
    // replacing the shell.
    val expandedHomeDetail = railMode && selectedTxnId != null
    // The floating bar applies only to the compact bottom bar, and only once settings have loaded
    // with the flag set; null settings mean a docked bar.
    val floatingNav = !twoPane && settings?.floatingNavBar == true
    // Frosted glass is opt-in: it samples the pages scrolling beneath it, so we
    // only pay for the blur source when the user wants it. An opaque pill uses
    // the exact same layout, just without the source/effect.
    val navHaze = remember { HazeState() }
    // Frosting also requires the floating bar, so it never applies to the rail, the drawer or a
    // docked bar.
    val frostedNav = floatingNav && settings?.floatingNavFrosted == true
    val topScreen = shell.topScreen

    // Show the current screen in the window title.
    LaunchedEffect(tab, topScreen) {
        // The open full screen's title wins over the tab label, giving for example "<screen title>
        // · Paisa". listOfNotNull drops a null page instead of printing it.
        val page = topScreen?.title ?: tab.label
        setWindowTitle(listOfNotNull(page, "Paisa").joinToString(" · "))
    }

    // On compact widths a selected record or an open full screen takes over
    // the whole shell.
    if (!railMode) {
        // Copied into a local so the delegated state value can be smart-cast to non-null.
        val record = selectedTxnId
        if (record != null) {
            // Keying on the record id composes a fresh subtree for each record, so switching
            // records replays the rise-in animation.
            key(record) {
                CenteredContent(
                    modifier = Modifier.riseIn(fromScale = 0.985f, rise = 16.dp),
                ) {
                    TransactionDetailScreen(viewModel::closeTransaction)
                }
            }
            return
        }
        // An open record takes precedence over an open full screen, because the record check
        // returns first.
        if (topScreen != null) {
            key(topScreen) {
                CenteredContent(
                    modifier = Modifier.riseIn(fromScale = 0.985f, rise = 16.dp),
                ) {
                    FullScreenHost(topScreen, shell, viewModel::onExternalActivityLaunched)
                }
            }
            return
        }
    }

    // Shared by the drawer, rail, bottom bar, swipes and shortcuts. The full screen is closed only
    // in rail mode, because on compact widths an open screen has already taken over the shell.
    val expandedNavigate = { target: AppTab ->
        // Picking a destination closes any open record, and in rail mode the
        // open settings screen when the tab changes.
        if (selectedTxnId != null) viewModel.closeTransaction()
        if (railMode && target != tab && topScreen != null) shell.close(topScreen)
        viewModel.selectTab(target)
    }

    // Surface snackbar events from the view model.
    LaunchedEffect(Unit) {
        // Runs once for as long as this part of the shell stays composed, and is cancelled during
        // a compact takeover.
        viewModel.snackbarEvents.collect(SnackbarEventCollector(snackbar))
    }

    // Tabs reached through More go back to More on system Back.
    PlatformBackHandler(!navTabs.contains(tab) && !largeDetailPane) {
        viewModel.selectTab(AppTab.MORE)
    }

    val smsRunning = scanProgress.isRunning
    // Handed to the rail or drawer only on desktop; otherwise the FAB offers the same scan and add
    // actions.
    val navActions = NavActions(
        scanRunning = smsRunning,
        onRescanSms = { smsViewModel.startSmsScan() },
        onOpenSmsSetup = { shell.open(FullScreen.SMS_SETUP) },
        onAdd = { shell.open(it) },
        onShowShortcuts = { showShortcuts = true },
    )
    // Matches what the drawer lists at LARGE width, so shortcuts and the shortcut dialog cover
    // exactly the tabs the user can see.
    val shortcutTabs = if (largeDetailPane) AppTab.entries else navTabs

    // Keyboard shortcuts: switch tabs, add a record, search and show the
    // shortcut list.
    val shortcutFocus = rememberShellKeyboardFocus(twoPane)
    // Only key-down events count, so a single press acts once. The code point becomes a
    // one-character string, and Ctrl or Meta both count as modified. Returning the handler's
    // result lets unhandled keys keep propagating.
    val keys: (KeyEvent) -> Boolean = { event ->
        event.type == KeyEventType.KeyDown && handlePageShortcut(
            Char(event.utf16CodePoint).toString(),
            event.isCtrlPressed || event.isMetaPressed,
            shortcutTabs,
            expandedNavigate,
            { shell.open(addSheetFor(tab)) },
            {
                // Switches to Home first so the search field the shell focuses belongs to the tab
                // now showing.
                expandedNavigate(AppTab.HOME)
                shell.requestSearchFocus()
            },
            { showShortcuts = true },
        )
    }
    val focusedShortcuts = shortcutFocus.onKeyEvent(keys)
    // Wide layouts also listen for shortcuts page-wide.
    if (twoPane) {
        // Wide layouts also hear keys page-wide, through PageKeys, with the same handler and the
        // same actions as the focused path.
        PageKeys { key, modified ->
            handlePageShortcut(
                key,
                modified,
                shortcutTabs,
                expandedNavigate,
                { shell.open(addSheetFor(tab)) },
                {
                    expandedNavigate(AppTab.HOME)
                    shell.requestSearchFocus()
                },
                { showShortcuts = true },
            )
        }
    }

    // LocalWindowWidth lets TabContent pick show or open, and LocalTabStates must be in place
    // before any TabContent composes.
    CompositionLocalProvider(
        LocalTabStates provides tabState,
        LocalWindowWidth provides shellWidth,
        LocalShellState provides shell,
    ) {
        val focusManager = LocalFocusManager.current
        Row(
            modifier = Modifier.fillMaxSize()
                .then(if (twoPane) focusedShortcuts else Modifier)
                .then(
                    if (twoPane) {
                        // On wide layouts, a tap anywhere clears focus, for example on a focused
                        // field. pointerInput keyed on Unit installs the detector once.
                        Modifier.pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } }
                    } else {
                        Modifier
                    },
                ),
        ) {
            // LARGE gets the drawer and other wide widths get the rail. Compact gets neither and
            // uses the Scaffold's bottom bar instead.
            if (largeDetailPane) {
                AppNavDrawer(
                    currentTab = tab,
                    actions = if (desktop) navActions else null,
                    onShowShortcuts = { showShortcuts = true },
                    onSelect = expandedNavigate,
                )
            } else if (twoPane) {
                AppNavRail(
                    navTabs = navTabs,
                    currentTab = tab,
                    showLabels = settings?.navBarLabels ?: true,
                    actions = if (desktop) navActions else null,
                    onSelect = expandedNavigate,
                )
            }
            // weight(1f) lets the Scaffold take whatever width the rail or drawer leaves in the
            // Row.
            Scaffold(
                modifier = Modifier.weight(1f),
                bottomBar = {
                    if (!twoPane) AppNavBar(
                        navTabs = navTabs,
                        currentTab = tab,
                        floating = floatingNav,
                        showLabels = settings?.navBarLabels ?: true,
                        onSelect = expandedNavigate,
                        floatingLabels = settings?.floatingNavLabels ?: false,
                        hazeState = if (frostedNav) navHaze else null,
                    )
                },
                snackbarHost = { if (twoPane) SnackbarHost(snackbar) },
                floatingActionButton = {
                    if (!desktop && !expandedHomeDetail && !shell.selectionMode) {
                        // The lift applies only on compact widths while a snackbar is showing, and
                        // animates over 250 ms to the snackbar's measured height. Otherwise it
                        // eases back to 0.
                        val fabLift by animateFloatAsState(
                            targetValue = if (!twoPane && snackbar.currentSnackbarData != null) snackbarHeightPx else 0f,
                            animationSpec = tween(250, easing = FastOutSlowInEasing),
                            label = "fab_lift",
                        )
                        // A negative translationY moves the FAB up. Doing it in the graphics layer
                        // avoids a relayout of the Scaffold.
                        Box(modifier = Modifier.graphicsLayer { translationY = -fabLift }) {
                            AppFab(
                                currentTab = tab,
                                scanRunning = scanProgress.isRunning,
                                onRescanSms = { smsViewModel.startSmsScan() },
                                onOpenSmsSetup = { shell.open(FullScreen.SMS_SETUP) },
                                onAdd = { shell.open(it) },
                                debtPersonOpen = pendingDebtPersonId != null && !railMode,
                            )
                        }
                    }
                },
                floatingActionButtonPosition = FabPosition.End,
                // The rail sits at the start, so wide layouts pad only the
                // bottom and end.
                contentWindowInsets = if (twoPane) {
                    // Top insets are dropped as well as start, so wide layouts pad only the bottom
                    // and the end.
                    WindowInsets.systemBars.union(WindowInsets.displayCutout)
                        .only(WindowInsetsSides.Bottom + WindowInsetsSides.End)
                } else {
                    // Compact layouts get every side of the system bar and cutout insets.
                    WindowInsets.systemBars.union(WindowInsets.displayCutout)
                },
            ) { innerPadding ->
                val layoutDirection = LocalLayoutDirection.current
                // A floating bar overlays the content. Its bottom padding is withheld from the Row
                // below and handed to descendants through LocalFloatingNavInset instead.
                val navInset = if (floatingNav) innerPadding.calculateBottomPadding() else 0.dp
                Box(modifier = Modifier.fillMaxSize()) {
                    CompositionLocalProvider(LocalFloatingNavInset provides navInset) {
                        // Only start, end and bottom padding are applied here, and top is left to
                        // the screens. When frosted, this Row is the blur source the floating bar
                        // samples.
                        Row(
                            modifier = Modifier.padding(
                                start = innerPadding.calculateStartPadding(layoutDirection),
                                end = innerPadding.calculateEndPadding(layoutDirection),
                                bottom = if (floatingNav) 0.dp else innerPadding.calculateBottomPadding(),
                            ).fillMaxSize()
                                .then(if (frostedNav) Modifier.hazeSource(navHaze) else Modifier),
                        ) {
                            // In rail mode, opening a full screen or selecting More replaces the
                            // tab content with the settings panes, and the record detail pane is
                            // not shown.
                            if (railMode && (topScreen != null || tab == AppTab.MORE)) {
                                SettingsPanes(
                                    topScreen,
                                    tab == AppTab.MORE,
                                    shell,
                                    if (largeDetailPane) AppTab.entries else navTabs,
                                    viewModel,
                                )
                            } else {
                                Box(modifier = Modifier.weight(1f)) {
                                    // Swiping is limited to compact widths and to tabs on the bar.
                                    // A tab reached through More is not in the swipe sequence, so
                                    // it crossfades instead.
                                    if (!railMode && navTabs.contains(tab)) {
                                        SwipeableTabs(
                                            navTabs = navTabs,
                                            currentTab = tab,
                                            onSwipeTo = expandedNavigate,
                                        ) { t ->
                                            CenteredContent { TabContent(t, navTabs, shell, viewModel) }
                                        }
                                    } else {
                                        // Crossfades between tabs. In rail mode the content is
                                        // drawn full width, without CenteredContent.
                                        AnimatedContent(
                                            targetState = tab,
                                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                                            label = "tab_content",
                                        ) { t ->
                                            if (railMode) TabContent(t, navTabs, shell, viewModel)
                                            else CenteredContent { TabContent(t, navTabs, shell, viewModel) }
                                        }
                                    }
                                }
                                // At LARGE width the detail pane is a fixed 480dp. At other rail
                                // widths both panes use weight(1f), so each gets half the row.
                                if (expandedHomeDetail) {
                                    VerticalDivider()
                                    Box(
                                        modifier = Modifier
                                            .then(if (largeDetailPane) Modifier.width(480.dp) else Modifier.weight(1f))
                                            .fillMaxHeight()
                                            .consumeWindowInsets(WindowInsets.navigationBars),
                                    ) {
                                        TransactionDetailScreen(viewModel::closeTransaction)
                                    }
                                } else if (largeDetailPane && tab == AppTab.HOME) {
                                    // Shown only at LARGE width, on Home, with no record open.
                                    HomeSummaryPane(Modifier.width(400.dp).fillMaxHeight())
                                }
                            }
                        }
                    }
                    // On compact widths the snackbar is placed by hand above the bottom inset, so
                    // its height can be measured for the FAB lift.
                    if (!twoPane) {
                        val density = LocalDensity.current
                        SnackbarHost(
                            snackbar,
                            Modifier.align(Alignment.BottomCenter)
                                .padding(bottom = innerPadding.calculateBottomPadding())
                                .onSizeChanged { if (it.height > 0) snackbarHeightPx = it.height.toFloat() },
                        )
                        // Until the snackbar has been measured, lift the FAB by a
                        // typical snackbar height.
                        LaunchedEffect(density) {
                            // Sets a value only if nothing has been measured yet. At density 2.0,
                            // for example, 48dp becomes 96px.
                            if (snackbarHeightPx == 0f) snackbarHeightPx = with(density) { 48.dp.toPx() }
                        }
                    }
                }
            }
        }

        // Drawn after the Row inside the providers, so add sheets sit above the whole shell and
        // can read the shell state.
        AddSheetsHost(shell)

        // Lists the same tab set that the shortcuts act on.
        if (showShortcuts) {
            ShortcutsDialog(
                tabs = shortcutTabs,
                onDismiss = { showShortcuts = false },
            )
        }
    }
}

/** Settings in the rail layout: the More list beside the open settings screen. */
@Composable
private fun SettingsPanes(
    topScreen: FullScreen?,
    showMoreList: Boolean,
    state: ShellState,
    navTabs: List<AppTab>,
    viewModel: AppViewModel,
) {
    // The More list takes a fixed ListPaneWidth only when asked for, and the open screen fills the
    // rest of the row.
    Row(modifier = Modifier.fillMaxSize()) {
        if (showMoreList) {
            Box(modifier = Modifier.width(ListPaneWidth).fillMaxHeight()) {
                // Passing topScreen lets the More list mark which entry is open.
                TabContent(AppTab.MORE, navTabs, state, viewModel, topScreen)
            }
            VerticalDivider()
        }
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            if (topScreen != null) {
                CenteredContent { FullScreenHost(topScreen, state, viewModel::onExternalActivityLaunched) }
            } else {
                // Shown when More is selected but no settings screen is open yet.
                PanePlaceholder("Settings", "Pick something on the left")
            }
        }
    }
}

/** Content of one tab, with its saveable state kept per tab. */
@Composable
private fun TabContent(
    tab: AppTab,
    navTabs: List<AppTab>,
    shell: ShellState,
    model: AppViewModel,
    expandedPanel: FullScreen? = null,
) {
    // Mirrors AppShell's rail mode: wide layouts show a screen in the side pane, and narrower ones
    // open it over the shell.
    val expanded = LocalWindowWidth.current >= WindowWidth.EXPANDED
    val openFull = { screen: FullScreen ->
        if (expanded) shell.show(screen) else shell.open(screen)
    }
    // Keyed by enum name, so each tab saves and restores its rememberSaveable state under its own
    // key when it leaves and re-enters composition.
    LocalTabStates.current.SaveableStateProvider(tab.name) {
        when (tab) {
            AppTab.HOME -> RecordsScreen()
            AppTab.ANALYTICS -> AnalysisScreen()
            AppTab.BUDGETS -> BudgetsScreen()
            AppTab.ACCOUNTS -> AccountsScreen()
            AppTab.DEBTS -> DebtsScreen()
            // More lists the tabs missing from the nav bar, so they can still be reached. selected
            // carries the open panel's title so the list can highlight it.
            AppTab.MORE -> MoreScreen(
                onOpenSmsSetup = { openFull(FullScreen.SMS_SETUP) },
                onOpenAppearance = { openFull(FullScreen.APPEARANCE) },
                onOpenAiSettings = { openFull(FullScreen.AI) },
                onOpenStatementImport = { openFull(FullScreen.STATEMENT_IMPORT) },
                onOpenMerchantMappings = { openFull(FullScreen.MERCHANT_MAPPINGS) },
                onOpenCategories = { openFull(FullScreen.CATEGORIES) },
                onOpenCurrency = { openFull(FullScreen.CURRENCY) },
                onOpenBackup = { openFull(FullScreen.BACKUP) },
                onOpenAbout = { openFull(FullScreen.ABOUT) },
                hiddenTabs = AppTab.entries.filter { it !in navTabs },
                onOpenTab = model::selectTab,
                onExternalActivityLaunched = model::onExternalActivityLaunched,
                selected = expandedPanel?.title,
            )
        }
    }
}
