package codes.tashif.paisa.ui.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

import codes.tashif.paisa.core.AppTab
import codes.tashif.paisa.ui.haptics.rememberHaptics

/**
 * Horizontal swipe-to-switch between tabs: a [HorizontalPager] whose pages
 * are the given tabs, in nav order. A swipe that settles on another page
 * switches the tab through [onSwipeTo].
 *
 * External tab changes are synced onto the pager too. Off-screen pages are
 * composed lazily by the pager.
 */
@Composable
fun SwipeableTabs(
    navTabs: List<AppTab>,
    currentTab: AppTab,
    onSwipeTo: (AppTab) -> Unit,
    page: @Composable (AppTab) -> Unit,
) {
    val haptics = rememberHaptics()
    // indexOf gives -1 for a tab not in the list, so the pager then opens on the first page. The
    // page count is read through a lambda, so it follows changes to the list size.
    val pagerState = rememberPagerState(
        initialPage = navTabs.indexOf(currentTab).coerceAtLeast(0),
        pageCount = { navTabs.size },
    )
    // rememberUpdatedState: the settle effect below is keyed on pagerState
    // only, so it always reads the *current* tabs, tab and callback instead
    // of the values captured when it was launched.
    val latestTabs by androidx.compose.runtime.rememberUpdatedState(navTabs)
    val latestTab by androidx.compose.runtime.rememberUpdatedState(currentTab)
    val latestOnSwipe by androidx.compose.runtime.rememberUpdatedState(onSwipeTo)

    // External tab change → scroll the pager (no tick). The index guard
    // skips tabs missing from the list and scrolls already in progress.
    androidx.compose.runtime.LaunchedEffect(currentTab, navTabs) {
        val target = navTabs.indexOf(currentTab)
        if (target >= 0 && target != pagerState.currentPage && !pagerState.isScrollInProgress) {
            pagerState.scrollToPage(target)
        }
    }
    // Settled swipe → switch tab (+tick), unless the settled page already
    // is the current tab (e.g. after an external change).
    androidx.compose.runtime.LaunchedEffect(pagerState) {
        // snapshotFlow emits only when settledPage changes, and its first value is the starting
        // page, which normally matches currentTab and so causes no switch.
        snapshotFlow { pagerState.settledPage }.collect { settled ->
            val tab = latestTabs.getOrNull(settled) ?: return@collect
            if (tab != latestTab) {
                haptics.tick()
                latestOnSwipe(tab)
            }
        }
    }

    // Keying pages by tab name keeps each page's state with its tab when the list is reordered.
    // The index is only a fallback.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        key = { index -> navTabs.getOrNull(index)?.name ?: index },
    ) { index ->
        navTabs.getOrNull(index)?.let { tab -> page(tab) }
    }
}
