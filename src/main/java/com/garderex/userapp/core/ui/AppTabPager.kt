/*
 * Wraps HorizontalPager around the PagerState held by TabPagerState and, when callbacks are
 * supplied, reports changes to that state's selected and settled pages. Each callback gets its own
 * effect that collects a snapshotFlow of one page value.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

/**
 * 页签分页容器，基于 Compose HorizontalPager。
 */
@Composable
fun AppTabPager(
    state: TabPagerState,
    modifier: Modifier = Modifier,
    key: ((page: Int) -> Any)? = null,
    userScrollEnabled: Boolean = true,
    onSelectedPageChanged: ((Int) -> Unit)? = null,
    onSettledPageChanged: ((Int) -> Unit)? = null,
    pageContent: @Composable PagerScope.(page: Int) -> Unit
) {
    // Lets the running collectors call the newest lambdas without restarting the effects.
    val selectedPageChanged by rememberUpdatedState(onSelectedPageChanged)
    val settledPageChanged by rememberUpdatedState(onSettledPageChanged)
    // Keyed on whether a callback exists, so passing a new lambda instance never restarts
    // collection; a null callback leaves the effect idle.
    LaunchedEffect(state, onSelectedPageChanged != null) {
        if (onSelectedPageChanged != null) {
            // Emits the current page first, then only distinct changes.
            snapshotFlow { state.selectedPage }.collect {
                selectedPageChanged?.invoke(it)
            }
        }
    }
    LaunchedEffect(state, onSettledPageChanged != null) {
        if (onSettledPageChanged != null) {
            snapshotFlow { state.settledPage }.collect {
                settledPageChanged?.invoke(it)
            }
        }
    }
    HorizontalPager(
        state = state.pagerState,
        modifier = modifier,
        userScrollEnabled = userScrollEnabled,
        key = key,
        pageContent = pageContent
    )
}
