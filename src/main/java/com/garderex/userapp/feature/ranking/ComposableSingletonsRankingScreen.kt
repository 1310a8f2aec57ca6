/*
 * Holds composable lambdas created once as object fields so that every use shares one instance: an
 * empty action slot, plus the loading and empty status rows used as list items.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Suppress("ClassName", "FunctionName")
object ComposableSingletonsRankingScreen {

    // Empty action slot for the page scaffold.
    internal val emptyActions: @Composable (RowScope.() -> Unit) = {
    }

    internal val loadingItem: @Composable (LazyItemScope.() -> Unit) = {
        StatusText("加载中...", Modifier.testTag("ranking_loading"))
    }

    /**
     * fillParentMaxSize stretches the empty message over the whole list viewport; both status rows
     * carry test tags for UI tests.
     */
    internal val emptyItem: @Composable (LazyItemScope.() -> Unit) = {
        StatusText("暂无数据", Modifier.fillParentMaxSize().testTag("ranking_empty"))
    }
}
