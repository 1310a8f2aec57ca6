/*
 * Drags the product list upward before the list's own scroll sees the gesture, until the header is
 * tucked under the status bar. This happens only while the first item is visible. Downward drags
 * and drags once past the first item consume nothing. Each pre-scroll reads the header height from
 * shared MutableState.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * 上滑时先消费 Header 高度
 * 下滑时不拦截，交给列表自身处理
 */
internal class ProductScrollConnection(
    private val listState: LazyListState,
    private val statusBarHeightPx: Int,
    private val headerHeightPxDelegate: MutableState<Int>,
) : NestedScrollConnection {

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // 下滑不拦截，交给列表本体处理。
        if (available.y >= 0f) {
            return Offset.Zero
        }

        // 列表仍停留在首项时，上滑先滚动列表，把 Header 收起到状态栏下方。
        if (listState.firstVisibleItemIndex != 0) {
            return Offset.Zero
        }

        // Example: header 300, status bar 80 and scroll offset 50 leave 170 px pullable. The limit
        // clamps at 0 once the header is tucked away.
        val pullableOffset = (headerHeightPxDelegate.value - statusBarHeightPx -
            listState.firstVisibleItemScrollOffset).coerceAtLeast(0)
        val pullDelta = (-available.y).coerceAtMost(pullableOffset.toFloat())
        // Report the amount the list actually consumed, negated back to the upward sign of
        // available.
        return Offset(x = 0f, y = -listState.dispatchRawDelta(pullDelta))
    }
}
