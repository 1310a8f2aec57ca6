/*
 * Simulates paged loading for a message list. MessageMockPagingState holds the visible item count
 * and the refresh and load-more flags as Compose state, and its suspend calls wait a fixed delay
 * before changing the count. rememberMessageMockPagingState keeps one state per set of parameters.
 * shouldAutoLoadMessageMockList decides when a scrolled list should call loadMore, and the footer
 * shows the state's current phase.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

@Composable
fun rememberMessageMockPagingState(
    totalItems: Int,
    initialItemCount: Int,
    pageSize: Int,
): MessageMockPagingState {
    // A new state, with its visible count reset, is created whenever any of the three parameters
    // changes.
    return remember(totalItems, initialItemCount, pageSize) {
        MessageMockPagingState(
            totalItems = totalItems,
            initialItemCount = initialItemCount,
            pageSize = pageSize,
        )
    }
}

@Composable
fun MessageMockPagingFooter(
    state: MessageMockPagingState,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MOCK_FOOTER_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: the spinner shows during loading even while hasMore is true, a blank
        // spacer keeps the height while more items remain, and the end text appears only once
        // everything is visible.
        when {
            state.loadingMore -> CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progressSmall),
                color = AppColors.actionGold,
                strokeWidth = AppBorders.progress,
            )
            state.hasMore -> Spacer(Modifier.height(MOCK_FOOTER_HEIGHT))
            else -> Text(
                text = "没有更多了",
                color = AppColors.textHint,
                style = AppTypography.hint,
            )
        }
    }
}

fun shouldAutoLoadMessageMockList(
    hasUserScrolled: Boolean,
    canScrollBackward: Boolean,
    hasMore: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    lastVisibleIndex: Int,
    totalItemCount: Int,
): Boolean {
    // Fires once the last visible index reaches the second-to-last item. For example, with 10
    // items it fires from index 8. Requiring a user scroll and a backward-scrollable list keeps it
    // from firing on an untouched first page.
    return hasUserScrolled &&
        canScrollBackward &&
        hasMore &&
        !refreshing &&
        !loadingMore &&
        totalItemCount > 0 &&
        lastVisibleIndex >= totalItemCount - 2
}

private const val MOCK_PAGE_DELAY_MILLIS = 300L

private val MOCK_FOOTER_HEIGHT = 46.dp

class MessageMockPagingState(
    private val totalItems: Int,
    private val initialItemCount: Int,
    private val pageSize: Int,
) {
    /**
     * At least one item, capped by totalItems. For example, totalItems 5 with initialItemCount 0
     * gives 1, and with initialItemCount 20 gives 5.
     */
    var visibleCount by mutableStateOf(minOf(totalItems, initialItemCount.coerceAtLeast(1)))
        private set

    var refreshing by mutableStateOf(false)
        private set

    var loadingMore by mutableStateOf(false)
        private set

    val hasMore: Boolean
        get() = visibleCount < totalItems

    suspend fun refresh() {
        // Refresh and load-more exclude each other, so a call made while either runs returns at
        // once and is not queued.
        if (refreshing || loadingMore) return

        refreshing = true
        delay(MOCK_PAGE_DELAY_MILLIS)
        visibleCount = minOf(totalItems, initialItemCount.coerceAtLeast(1))
        refreshing = false
    }

    suspend fun loadMore() {
        if (!hasMore || refreshing || loadingMore) return

        loadingMore = true
        try {
            delay(MOCK_PAGE_DELAY_MILLIS)
            // The step is at least 1 and the sum is capped. For example, 18 visible with page size 10
            // and total 25 gives 25, after which hasMore is false.
            visibleCount = minOf(totalItems, visibleCount + pageSize.coerceAtLeast(1))
        } finally {
            loadingMore = false
        }
    }
}
