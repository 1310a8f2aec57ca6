/*
 * Shares one pager state between a tab row and a pager, so a tab click can record its target page
 * and the highlighted tab jumps there while the pager is still animating. selectPage stores a
 * Selection token and launches a 300 ms tween in the shared scope, cancelling any earlier
 * animation. When that coroutine ends it clears the token, unless a newer click has replaced it.
 * scrollToPage drops any pending click and jumps at once. rememberTabPagerState keeps one wrapper
 * per pager state and scope.
 */
package com.garderex.userapp.core.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * TabRow 与 HorizontalPager 的共享状态。
 *
 * 快速点击只保留最后一个目标。
 */
class TabPagerState internal constructor(
    val pagerState: PagerState,
    private val scope: CoroutineScope,
) {
    /**
     * Identity token of the latest pending tab click; it is held in Compose state so readers of
     * selectedPage recompose when it changes.
     */
    private var selection by mutableStateOf<Selection?>(null)
    private var animationJob: Job? = null

    val pageCount: Int
        get() = pagerState.pageCount

    val settledPage: Int
        get() = pagerState.settledPage

    /** 优先返回点击目标页，否则返回分页的目标页，并限制在有效页码范围内。 */
    val selectedPage: Int
        get() = (selection?.page ?: pagerState.targetPage)
            .coerceIn(0, (pagerState.pageCount - 1).coerceAtLeast(0))

    /** 提交 Tab 点击意图；当前已在目标页且页面静止时不制造无意义动画。 */
    fun selectPage(page: Int) {
        if (page !in 0 until pagerState.pageCount) return
        // A repeat click on the page already being animated to leaves the running animation alone.
        if (selection?.page == page) return
        // With no click pending and the pager at rest on that page, nothing happens; e.g. tapping
        // tab 2 while settled on page 2.
        if (selection == null && page == pagerState.currentPage && !pagerState.isScrollInProgress) return

        val request = Selection(page)
        selection = request
        animationJob?.cancel()
        // UNDISPATCHED runs the body right away until its first suspension, so the scroll starts
        // within this call.
        animationJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                pagerState.animateScrollToPage(
                    page = page,
                    pageOffsetFraction = 0f,
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing,
                    ),
                )
            } finally {
                // Compared by reference so a cancelled older job cannot clear a newer click; e.g.
                // clicking 1 then 3 cancels job 1, whose finally sees request 3 and keeps it.
                if (selection === request) selection = null
            }
        }
    }

    suspend fun scrollToPage(page: Int) {
        // Clearing first makes selectedPage follow the pager's target again; the clamp sends an
        // empty pager to page 0.
        selection = null
        animationJob?.cancel()
        pagerState.scrollToPage(page.coerceIn(0, (pagerState.pageCount - 1).coerceAtLeast(0)))
    }

    /**
     * A plain class compared by identity, so clicks on 1, 2, then 1 again give distinct tokens.
     */
    private class Selection(val page: Int)
}

@Composable
fun rememberTabPagerState(
    initialPage: Int = 0,
    pageCount: () -> Int,
): TabPagerState {
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = pageCount,
    )
    val scope = rememberCoroutineScope()
    // Keyed on both, so a new PagerState or scope yields a fresh wrapper.
    return remember(pagerState, scope) {
        TabPagerState(pagerState, scope)
    }
}
