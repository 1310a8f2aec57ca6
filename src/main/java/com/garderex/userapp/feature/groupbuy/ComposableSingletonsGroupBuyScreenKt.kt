/*
 * Provides reusable composable lambdas for the group-buy list screen: a full-width loading
 * placeholder item for a lazy list and a retry button label. Both are state-free fields, so they
 * are built once and handed to lists and buttons as content.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppTypography

internal object `ComposableSingletons$GroupBuyScreenKt` {
    // Loading list item: centered progress indicator.
    internal val `lambda$_1182681177`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier.fillMaxWidth().height(260.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The fixed 260.dp height keeps the placeholder a visible block in the list while data
            // loads, with the spinner centered inside it.
            CircularProgressIndicator(color = GroupGold)
        }
    }

    // Label of the retry button shown when loading fails.
    internal val `lambda$_1183270866`: @Composable RowScope.() -> Unit = {
        Text("加载失败，点击重试", color = GroupHint, style = AppTypography.hint)
    }
}
