/*
 * Defines the diagnostics screen's button labels as shared Row-scoped composable lambdas, both
 * drawn in gold body text.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * The lambda only draws text, so the click handling belongs to whatever button receives it.
 */
internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "刷新",
        color = AppColors.textGold,
        style = AppTypography.body,
    )
}

internal val clearNetworkStatsButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "清空网络统计",
        color = AppColors.textGold,
        style = AppTypography.body,
    )
}
