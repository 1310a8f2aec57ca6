/*
 * Keeps mine-screen label contents as top-level Row-scoped composable lambdas, each one shared
 * instance handed to content slots.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Gold acknowledgement label using the default text style.
 */
private val mineUnderstoodButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "我已了解",
        color = MineTokens.themeGold,
    )
}

/**
 * Failed-load retry prompt in hint style; the alternate val below renders the same text.
 */
private val mineLoadFailedRetryContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "加载失败，点击重试",
        color = MineTokens.themeGold,
        style = AppTypography.hint,
    )
}

private val mineLoadFailedRetryContentAlt: @Composable RowScope.() -> Unit = {
    Text(
        text = "加载失败，点击重试",
        color = MineTokens.themeGold,
        style = AppTypography.hint,
    )
}
