/*
 * Keeps one reusable retry-label lambda for the group-buy orders screen; it captures no state, so
 * the same instance serves every recomposition.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * The label is tinted GroupGold, while the matching label on the group-buy list screen uses
 * GroupHint.
 */
internal object `ComposableSingletons$GroupBuyOrdersScreenKt` {
    // Label of the retry button shown when loading fails.
    internal val `lambda$_243788363`: @Composable RowScope.() -> Unit = {
        Text("加载失败，点击重试", color = GroupGold, style = AppTypography.hint)
    }
}
